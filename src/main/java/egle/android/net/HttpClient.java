package egle.android.net;

import egle.android.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Template for one synchronous request. Subclasses supply the URL, the method and the response
 * parsing, and may adjust the connection or write a body. Every failure path returns null;
 * getResponseCode tells apart the failures that still received a status.
 */
public abstract class HttpClient<Response>
{
	/**
	 * This HTTP status code indicates that the initial part of a request has been received and has not yet been
	 * rejected by the server.
	 */
	public static final int HTTP_CONTINUE = 100;

	/**
	 * This HTTP status code indicates the protocol is being switched.
	 */
	public static final int HTTP_SWITCHING_PROTOCOLS = 101;

	/**
	 * Processing is an HTTP WebDAV status code that indicates that the server is processing the request, but no
	 * response is available yet.
	 */
	public static final int HTTP_PROCESSING = 102;

	/**
	 * This HTTP status code indicates that the request has succeeded.
	 */
	public static final int HTTP_OK = 200;

	/**
	 * This HTTP status code indicates that the request has been fulfilled and has resulted in a new resource being
	 * created.
	 */
	public static final int HTTP_CREATED = 201;

	/**
	 * This HTTP status code indicates that the request has been accepted for processing, but the processing has not
	 * been completed.
	 */
	public static final int HTTP_ACCEPTED = 202;

	/**
	 * This HTTP status code indicates that the returned meta information is not the definitive set available from the
	 * server. It is from a local or a third-party copy.
	 */
	public static final int HTTP_NON_AUTHORITATIVE = 203;

	/**
	 * This HTTP status code indicates that the server has fulfilled the request but there is no new information to
	 * send back.
	 */
	public static final int HTTP_NO_CONTENT = 204;

	/**
	 * This HTTP status code indicates that the agent should reset the document view that caused the request to be sent
	 * to its original state, as received from the origin server.
	 */
	public static final int HTTP_RESET_CONTENT = 205;

	/**
	 * This HTTP status code indicates that the server is delivering only part of the resource (byte serving) due to a
	 * range header sent by the client.
	 */
	public static final int HTTP_PARTIAL_CONTENT = 206;

	/**
	 * This HTTP status code indicates that (in case of a WebDAV request) a multi-status response body follows and that
	 * further specific status codes might be included in the response.
	 */
	public static final int HTTP_MULTI_STATUS = 207;

	/**
	 * This HTTP status code indicates that the members of a WebDAV binding have already been enumerated in the response
	 * to this or a previous request and are not included again.
	 */
	public static final int HTTP_ALREADY_REPORTED = 208;

	/**
	 * This HTTP status code indicates that the server has fulfilled the request for the resource and the response is a
	 * representation of the result of one or more instance-manipulations applied to the current instance.
	 */
	public static final int HTTP_IM_USED = 226;

	/**
	 * This HTTP status code indicates multiple options for the resource that the client may follow.
	 */
	public static final int HTTP_MULTIPLE_CHOICES = 300;

	/**
	 * This HTTP status code indicates that this and all future requests should be directed to the given URI.
	 */
	public static final int HTTP_MOVED_PERMANENTLY = 301;

	/**
	 * This HTTP status code indicates that the resource reside temporarily under a different URI. Since, the
	 * redirection might be altered on occasion, the client should continue to use the requested URI for future
	 * requests.
	 */
	public static final int HTTP_FOUND = 302;

	/**
	 * This HTTP status code indicates that the response to the request can be found under another URI using a GET
	 * method.
	 */
	public static final int HTTP_SEE_OTHER = 303;

	/**
	 * This HTTP status code indicates that the resource has not been modified since the last request.
	 */
	public static final int HTTP_NOT_MODIFIED = 304;

	/**
	 * This HTTP status code indicates that the requested resource is available only through a proxy, the address for
	 * which is provided in the response.
	 */
	public static final int HTTP_USE_PROXY = 305;

	/**
	 * This HTTP status code is no longer used.
	 */
	public static final int HTTP_SWITCH_PROXY = 306;

	/**
	 * This HTTP status code indicates that the request should be repeated with another URI, however future requests
	 * should still use the original URI.
	 */
	public static final int HTTP_TEMPORARY_REDIRECT = 307;

	/**
	 * This HTTP status code indicates that the request, and all future requests should be repeated using another URI.
	 */
	public static final int HTTP_PERMANENT_REDIRECT = 308;

	/**
	 * This HTTP status code indicates that the request cannot be fulfilled due to bad syntax.
	 */
	public static final int HTTP_BAD_REQUEST = 400;

	/**
	 * This HTTP status code similar to HTTP_FORBIDDEN indicates that authentication is required and has failed or has
	 * not been provided.
	 */
	public static final int HTTP_UNAUTHORIZED = 401;

	/**
	 * This HTTP status code is reserved for future use.
	 */
	public static final int HTTP_PAYMENT_REQUIRED = 402;

	/**
	 * This HTTP status code indicates that the request contained valid data and was understood by the server, but the
	 * server is refusing action.
	 */
	public static final int HTTP_FORBIDDEN = 403;

	/**
	 * This HTTP status code indicates that the requested resource is not available.
	 */
	public static final int HTTP_NOT_FOUND = 404;

	/**
	 * This HTTP status code indicates that the requested method is not supported by the target resource.
	 */
	public static final int HTTP_METHOD_NOT_ALLOWED = 405;

	/**
	 * This HTTP status code indicates that the target resource has generated a response that could not be accepted by
	 * the client.
	 */
	public static final int HTTP_NOT_ACCEPTABLE = 406;

	/**
	 * This HTTP status code indicates that the client must first authenticate with a proxy.
	 */
	public static final int HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;

	/**
	 * This HTTP status code indicates that the server timed out waiting for the request.
	 */
	public static final int HTTP_REQUEST_TIMEOUT = 408;

	/**
	 * This HTTP status code indicates that the request could not be completed because of a conflict in the request.
	 */
	public static final int HTTP_CONFLICT = 409;

	/**
	 * This HTTP status code indicates that the target resource is no longer available at the server.
	 */
	public static final int HTTP_GONE = 410;

	/**
	 * This HTTP status code indicates that the server refuses to accept the request without a defined Content-Length.
	 */
	public static final int HTTP_LENGTH_REQUIRED = 411;

	/**
	 * This HTTP status code indicates that one or more conditions given in the request header fields evaluated to
	 * false.
	 */
	public static final int HTTP_PRECONDITION_FAILED = 412;

	/**
	 * This HTTP status code indicates that the representation of the target resource is larger than the server is
	 * willing or able to process.
	 */
	public static final int HTTP_REQUEST_ENTITY_TOOLARGE = 413;

	/**
	 * This HTTP status code indicates that the server is refusing to service the request because the target URI is
	 * longer than the server is willing to interpret.
	 */
	public static final int HTTP_REQUEST_URI_TOO_LONG = 414;

	/**
	 * This HTTP status code indicates that the origin server is refusing to service the request because the payload is
	 * in a format not supported by this method on the target resource.
	 */
	public static final int HTTP_UNSUPPORTED_MEDIA_TYPE = 415;

	/**
	 * This HTTP status code indicates that the request included a Range request-header field and none of the
	 * range-specifier values in this field overlap the current extent of the selected resource.
	 */
	public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

	/**
	 * This HTTP status code indicates that the server cannot meet the requirements of the Expect request-header field.
	 */
	public static final int HTTP_EXPECTATION_FAILED = 417;

	/**
	 * This HTTP status code is a joke code and is not expected to be implemented by actual HTTP servers.
	 */
	public static final int HTTP_IM_A_TEAPOT = 418;

	/**
	 * This HTTP status code indicates that no response has been received.
	 */
	public static final int HTTP_NO_RESPONSE = 444;

	/**
	 * This HTTP status code indicates that the server encountered an unexpected condition which prevented it from
	 * fulfilling the request.
	 */
	public static final int HTTP_INTERNAL_SERVER_ERROR = 500;

	/**
	 * This HTTP status code indicates that the server does not support the functionality required to fulfill the
	 * request.
	 */
	public static final int HTTP_NOT_IMPLEMENTED = 501;

	/**
	 * This HTTP status code indicates that the server, while acting as a gateway or proxy, received an invalid response
	 * from the upstream server it accessed in attempting to fulfill the request.
	 */
	public static final int HTTP_BAD_GATEWAY = 502;

	/**
	 * This HTTP status code indicates that the server is currently unavailable (because it is overloaded or down for
	 * maintenance).
	 */
	public static final int HTTP_SERVICE_UNAVAILABLE = 503;

	/**
	 * This HTTP status code indicates that the server, while acting as a gateway or proxy, did not receive a timely
	 * response from the upstream server specified by the URI (e.g. HTTP, FTP, LDAP) or some other auxiliary server
	 * (e.g. DNS) it needed to access in attempting to complete the request.
	 */
	public static final int HTTP_GATEWAY_TIMEOUT = 504;

	/**
	 * This HTTP status code indicates that the server does not support, or refuses to support, the HTTP protocol version
	 * that was used in the request message.
	 */
	public static final int HTTP_VERSION_NOT_SUPPORTED = 505;

	/**
	 * This invalid HTTP status code indicates the URL response code may be missing.
	 */
	public static final int HTTP_INVALID = -1;

	public static final String CHARSET_DEFAULT = "UTF-8";
	/**
	 * Timeouts are in milliseconds, so 30000 is 30 seconds.
	 */
	public static final int TIMEOUT_DEFAULT = 30000;

	public static final String HEADER_CONTENT_TYPE = "Content-Type";

	public static enum Method
	{
		GET, POST, PUT, DELETE
	}

	private String charset = CHARSET_DEFAULT;
	private int connectionTimeout = TIMEOUT_DEFAULT;
	private int readTimeout = TIMEOUT_DEFAULT;
	private boolean useCachesEnabled = false;

	/**
	 * Holds HTTP_INVALID only until the first execute.
	 */
	private int responseCode = HTTP_INVALID;

	public String getCharset()
	{
		return charset;
	}

	/**
	 * Null restores the UTF-8 default rather than being stored.
	 */
	public void setCharset( final String charset )
	{
		if ( charset == null )
		{
			this.charset = CHARSET_DEFAULT;
		}
		else
		{
			this.charset = charset;
		}
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout( final int milliseconds )
	{
		// Negative values are ignored and keep the previous timeout. 0 is passed through and means
		// no timeout to HttpURLConnection.
		if ( milliseconds < 0 )
		{
			return;
		}
		connectionTimeout = milliseconds;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout( final int milliseconds )
	{
		// Same rule as setConnectionTimeout.
		if ( milliseconds < 0 )
		{
			return;
		}
		readTimeout = milliseconds;
	}

	public boolean isUseCachesEnabled()
	{
		return useCachesEnabled;
	}

	public void setUseCachesEnabled( final boolean useCachesEnabled )
	{
		this.useCachesEnabled = useCachesEnabled;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public final Response execute()
	{
		// Reset first, so that any early return below leaves 444 instead of the previous request's
		// status.
		responseCode = HTTP_NO_RESPONSE;

		final URL url = getURL();

		// A null URL aborts without opening a connection.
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

		// Runs before the method and body are set, while request properties can still be changed.
		configureConnection( conn );

		boolean output = false;

		switch ( getMethod() )
		{
		// GET is the HttpURLConnection default, so nothing is set.
		case GET:
			break;

		// Enabling output alone makes HttpURLConnection send a POST.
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

		// DELETE sends no body, so output stays off.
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

		if ( output )
		{
			conn.setDoOutput( true );
			// Headers must be set before getOutputStream, which opens the connection and starts
			// the request.
			conn.setRequestProperty( HEADER_CONTENT_TYPE, getOutputContentType() );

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

			// doOutput runs only when a stream exists. Writing to it and closing it is left to the
			// subclass.
			if ( os != null )
			{
				doOutput( os );
			}
		}
		else
		{
			conn.setDoOutput( false );
		}

		try
		{
			// Opens the connection for requests without a body; after getOutputStream it has no
			// further effect.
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
			// The status is read before the body. When getInputStream throws for an error status,
			// the result is null but the code is still kept.
			responseCode = conn.getResponseCode();

			final InputStream is = conn.getInputStream();
			if ( is != null )
			{
				result = parseInput( is );
				is.close();
			}
		}
		catch ( final IOException e )
		{
			// ignore
		}
		finally
		{
			// Runs on every path past connect, including a failed parse.
			conn.disconnect();
		}

		return result;
	}

	/**
	 * Reads the whole stream as text in the current charset.
	 */
	protected String createString( final InputStream in ) throws IOException
	{
		return StringUtils.create( in, charset );
	}

	protected void configureConnection( final HttpURLConnection conn )
	{
		// NOP
	}

	protected void doOutput( final OutputStream out )
	{
		// NOP
	}

	protected abstract Method getMethod();

	/**
	 * Sent as Content-Type only for POST and PUT.
	 */
	protected String getOutputContentType()
	{
		return "application/x-www-form-urlencoded";
	}

	/**
	 * Returning null makes execute return null with the code at 444.
	 */
	protected abstract URL getURL();

	/**
	 * Called only with a non-null stream, after the status is read. An IOException here yields
	 * null.
	 */
	protected abstract Response parseInput( InputStream in ) throws IOException;
}
