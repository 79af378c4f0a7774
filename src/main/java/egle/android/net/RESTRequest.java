/*
 * Runs one HTTP request as a background task over HttpURLConnection and returns whatever the
 * subclass parses from the response stream. doInBackground applies the timeouts and cache flag,
 * then calls configureConnectionInBackground, then sets the method. For POST and PUT it sets the
 * content type and passes the request stream to doOutputInBackground before connecting. The status
 * goes into responseCode, and the input stream goes to parseInputInBackground. Failures before the
 * response disconnect and return null.
 */
package egle.android.net;

import egle.android.util.ResultAsyncTask;
import egle.android.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public abstract class RESTRequest<Response> extends ResultAsyncTask<Response>
{
	public static final String CONTENT_TYPE = "Content-Type";

	public enum RequestMethod
	{
		GET, POST, PUT, DELETE
	}

	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final int DEFAULT_TIMEOUT = 30000;

	private URL url;
	private RequestMethod requestMethod;
	private String charset = DEFAULT_CHARSET;
	private int connectionTimeout = DEFAULT_TIMEOUT;
	private int readTimeout = DEFAULT_TIMEOUT;
	/**
	 * Stays -1 until a status code has been read from a connection.
	 */
	private int responseCode = -1;
	private boolean useCachesEnabled = false;

	public RESTRequest( final URL url, final RequestMethod requestMethod, final OnResultListener<Response> listener )
	{
		super( listener );
		this.url = url;
		this.requestMethod = requestMethod;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset( final String charset )
	{
		// A null charset restores UTF-8 rather than being stored; createString decodes with this
		// value.
		if ( charset != null )
		{
			this.charset = charset;
		}
		else
		{
			this.charset = DEFAULT_CHARSET;
		}
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout( final int milliseconds )
	{
		connectionTimeout = milliseconds;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout( final int milliseconds )
	{
		readTimeout = milliseconds;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public boolean isUseCachesEnabled()
	{
		return useCachesEnabled;
	}

	public void setUseCachesEnabled( final boolean useCachesEnabled )
	{
		this.useCachesEnabled = useCachesEnabled;
	}

	protected String createString( final InputStream in ) throws IOException
	{
		return StringUtils.create( in, charset );
	}

	@Override
	protected final Response doInBackground( final Void... params )
	{
		if ( url == null )
		{
			return null;
		}

		HttpURLConnection conn;

		try
		{
			conn = (HttpURLConnection) url.openConnection();
		}
		catch ( final Exception e )
		{
			return null;
		}

		conn.setConnectTimeout( connectionTimeout );
		conn.setReadTimeout( readTimeout );
		conn.setUseCaches( useCachesEnabled );

		// Runs before getOutputContentType and doOutputInBackground, so a subclass can prepare the
		// request body here.
		configureConnectionInBackground( conn );

		boolean output = false;

		switch ( requestMethod )
		{
		// GET is the connection's default method, so nothing is set.
		case GET:
			break;

		// POST is not set by name: setDoOutput(true) below makes HttpURLConnection send a POST.
		case POST:
			output = true;
			break;

		case PUT:
			try
			{
				conn.setRequestMethod( "PUT" );
				output = true;
			}
			catch ( final ProtocolException e )
			{
				conn.disconnect();
				return null;
			}
			break;

		case DELETE:
			try
			{
				conn.setRequestMethod( "DELETE" );
			}
			catch ( final ProtocolException e )
			{
				conn.disconnect();
				return null;
			}
			break;
		}

		// Only POST and PUT carry a body; GET and DELETE send none.
		if ( output )
		{
			conn.setDoOutput( true );
			conn.setRequestProperty( CONTENT_TYPE, getOutputContentType() );

			OutputStream os;

			try
			{
				os = conn.getOutputStream();
			}
			catch ( final IOException e )
			{
				conn.disconnect();
				return null;
			}

			if ( os != null )
			{
				doOutputInBackground( os );
			}
		}
		else
		{
			conn.setDoOutput( false );
		}

		try
		{
			conn.connect();
		}
		catch ( final IOException e )
		{
			conn.disconnect();
			return null;
		}

		Response result = null;

		try
		{
			// The code is read before getInputStream, which throws IOException for error statuses.
			// The catch then leaves result null, while responseCode still keeps the status.
			responseCode = conn.getResponseCode();

			final InputStream is = conn.getInputStream();
			result = parseInputInBackground( is );
			is.close();
		}
		catch ( final IOException e )
		{
			// ignore
		}
		finally
		{
			// Disconnects after connect on every path, including parse failures.
			conn.disconnect();
		}

		return result;
	}

	protected void configureConnectionInBackground( final HttpURLConnection conn )
	{
		// NOP
	}

	protected void doOutputInBackground( final OutputStream out )
	{
		// NOP
	}

	protected String getOutputContentType()
	{
		return "application/x-www-form-urlencoded";
	}

	protected abstract Response parseInputInBackground( InputStream in ) throws IOException;

}
