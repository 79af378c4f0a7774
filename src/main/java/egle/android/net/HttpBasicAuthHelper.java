package egle.android.net;

import android.util.Base64;

import egle.android.util.Pair;

/**
 * This final class is a helper for HTTP basic authentication.
 */
public final class HttpBasicAuthHelper
{
	/**
	 * Returns an encoded "Authorization" request property.
	 * 
	 * @param user
	 *            the user name
	 * @param password
	 *            the password
	 * @return the encoded "Authorization" request property
	 */
	public static String newEncodedFieldValue( final String user, final String password )
	{
		// Joins user and password with a colon, takes the bytes in the platform default charset,
		// and encodes them with Base64.NO_WRAP: a line break would make the value invalid.
		return "Basic " + Base64.encodeToString( ( user + ":" + password ).getBytes(), Base64.NO_WRAP );
	}

	/**
	 * Returns an "Authorization" request property.
	 * 
	 * @param user
	 *            the user name
	 * @param password
	 *            the password
	 * @return the "Authorization" request property
	 */
	public static Pair<String, String> newRequestProperty( final String user, final String password )
	{
		// The pair holds the header name and its value, e.g. for setRequestProperty.
		return new Pair<String, String>( "Authorization", newEncodedFieldValue( user, password ) );
	}
}
