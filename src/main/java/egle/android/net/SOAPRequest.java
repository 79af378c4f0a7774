/*
 * Sends a SOAP message as a POST through RESTRequest and parses the reply into a
 * SOAPMessageResponse with a SAX handler the subclass supplies. The envelope text is built from
 * the prefix, the extra namespaces, the header and the body, all of which must be set before the
 * task runs. configureConnectionInBackground builds the envelope and sets Content-Length.
 * getOutputContentType picks the media type by SOAP version. doOutputInBackground writes the same
 * bytes and then drops the string, so these hooks rely on the order in which RESTRequest calls
 * them.
 */
package egle.android.net;

import egle.android.util.ResultAsyncTask;
import egle.xml.SOAPMessageHandler;
import egle.xml.SOAPMessageResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public abstract class SOAPRequest extends RESTRequest<SOAPMessageResponse>
{
	public enum EnvelopeVersion
	{
		SOAP11, SOAP12
	}

	public static final String DEFAULT_ENVELOPE_PREFIX = "soap";

	/**
	 * Turns a map into element text, each entry as <key>value</key>, wrapped in an element named
	 * by the block name when that name is non-empty. For block GetUser and {id=7} the result is
	 * <GetUser><id>7</id></GetUser>. Keys and values are inserted verbatim, and entry order
	 * follows HashMap iteration, which is unspecified.
	 */
	public static String prepareSimpleParameters( final String parametersBlockName,
			final HashMap<String, String> parameters )
	{
		final StringBuilder sb = new StringBuilder();

		final boolean hasBlockName = parametersBlockName != null && parametersBlockName.length() > 0;

		if ( hasBlockName )
		{
			sb.append( "<" );
			sb.append( parametersBlockName );
			sb.append( ">" );
		}

		for ( final String key : parameters.keySet() )
		{
			sb.append( "<" );
			sb.append( key );
			sb.append( ">" );
			sb.append( parameters.get( key ) );
			sb.append( "</" );
			sb.append( key );
			sb.append( ">" );
		}

		if ( hasBlockName )
		{
			sb.append( "</" );
			sb.append( parametersBlockName );
			sb.append( ">" );
		}

		return sb.toString();
	}

	private EnvelopeVersion envelopeVersion;
	/**
	 * Sent as the SOAPAction header only for SOAP 1.1; an empty value still sends the header, and
	 * setSoapActionHeader ignores null.
	 */
	private String soapActionHeader = "";
	private String envelopePrefix = DEFAULT_ENVELOPE_PREFIX;
	private HashMap<String, String> envelopeNamespaces = new HashMap<String, String>();
	private String header;
	private String body;
	/**
	 * Holds the envelope text only between connection setup, which builds it, and the write, which
	 * clears it.
	 */
	private String outputEnvelope;

	public SOAPRequest( final URL url, final EnvelopeVersion envelopeVersion,
			final OnResultListener<SOAPMessageResponse> listener )
	{
		super( url, RequestMethod.POST, listener );
		this.envelopeVersion = envelopeVersion;
	}

	public void setSoapActionHeader( final String soapActionHeader )
	{
		if ( soapActionHeader != null )
		{
			this.soapActionHeader = soapActionHeader;
		}
	}

	public String getEnvelopePrefix()
	{
		return envelopePrefix;
	}

	public void setEnvelopePrefix( final String envelopePrefix )
	{
		this.envelopePrefix = envelopePrefix != null ? envelopePrefix : DEFAULT_ENVELOPE_PREFIX;
	}

	public void setBody( final String body )
	{
		this.body = body;
	}

	public void setHeader( final String header )
	{
		this.header = header;
	}

	/**
	 * Adds an xmlns declaration on the Envelope element. A repeated prefix replaces its earlier
	 * URI, and null in either argument is refused with false.
	 */
	public boolean addEnvelopeNamespace( final String prefix, final String uri )
	{
		if ( prefix == null || uri == null )
		{
			return false;
		}
		envelopeNamespaces.put( prefix, uri );
		return true;
	}

	@Override
	protected void configureConnectionInBackground( final HttpURLConnection conn )
	{
		if ( envelopeVersion == EnvelopeVersion.SOAP11 )
		{
			conn.setRequestProperty( "SOAPAction", soapActionHeader );
		}

		// Built here, before getOutputStream, so Content-Length and the bytes written come from
		// the same string, encoded in the charset the content type declares.
		outputEnvelope = prepareOutputEnvelope();

		// Counts bytes, not characters: in UTF-8 a character such as é takes two bytes.
		conn.setRequestProperty( "Content-Length", Integer.toString( outputEnvelope.getBytes( Charset.forName( getCharset() ) ).length ) );
	}

	@Override
	protected String getOutputContentType()
	{
		switch ( envelopeVersion )
		{
		case SOAP11:
			return "text/xml;charset=" + getCharset();
		case SOAP12:
			return "application/soap+xml;charset=" + getCharset();
		}

		// Java requires a return after a switch over an enum even when every constant has a case.
		return "text/xml;charset=" + getCharset();
	}

	@Override
	protected void doOutputInBackground( final OutputStream out )
	{
		try
		{
			out.write( outputEnvelope.getBytes( Charset.forName( getCharset() ) ) );
			out.close();
		}
		catch ( final IOException e )
		{
			// ignore
		}

		outputEnvelope = null;
	}

	@Override
	protected SOAPMessageResponse parseInputInBackground( final InputStream in ) throws IOException
	{
		final SOAPMessageHandler handler = createBackgroundSOAPMessageHandler();
		if ( handler == null )
		{
			return null;
		}

		try
		{
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches the envelope's elements by namespace URI.
			factory.setNamespaceAware( true );

			try
			{
				// Turns off loading of external general and parameter entities. A parser that
				// rejects either feature throws, and parsing then goes on without it.
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch ( final Exception e )
			{
				// feature not supported by this parser
			}

			final SAXParser saxParser = factory.newSAXParser();

			saxParser.parse( in, handler );
		}
		catch ( final Exception e )
		{
			// Any parser setup or parse error yields null rather than a partial response.
			return null;
		}

		return handler.getMessageResponse();
	}

	/**
	 * With prefix soap and no namespaces, header or body set, this yields <soap:Envelope
	 * xmlns:soap="..."><soap:Header></soap:Header><soap:Body></soap:Body></soap:Envelope>. The
	 * Header element is always written, left empty when header is null, and the SOAP version only
	 * selects the namespace URI.
	 */
	private String prepareOutputEnvelope()
	{
		final StringBuilder sb = new StringBuilder();

		sb.append( "<" );
		sb.append( envelopePrefix );
		sb.append( ":Envelope xmlns:" );
		sb.append( envelopePrefix );
		switch ( envelopeVersion )
		{
		case SOAP11:
			sb.append( "=\"http://schemas.xmlsoap.org/soap/envelope/\"" );
			break;
		case SOAP12:
			sb.append( "=\"http://www.w3.org/2003/05/soap-envelope\"" );
			break;
		}

		for ( final String prefix : envelopeNamespaces.keySet() )
		{
			sb.append( " xmlns:" );
			sb.append( prefix );
			sb.append( "=\"" );
			sb.append( envelopeNamespaces.get( prefix ) );
			sb.append( "\"" );
		}

		sb.append( "><" );

		sb.append( envelopePrefix );
		sb.append( ":Header>" );
		if ( header != null )
		{
			sb.append( header );
		}
		sb.append( "</" );
		sb.append( envelopePrefix );
		sb.append( ":Header>" );

		sb.append( "<" );
		sb.append( envelopePrefix );
		sb.append( ":Body>" );
		if ( body != null )
		{
			sb.append( body );
		}
		sb.append( "</" );
		sb.append( envelopePrefix );
		sb.append( ":Body></" );
		sb.append( envelopePrefix );
		sb.append( ":Envelope>" );

		return sb.toString();
	}

	/**
	 * Called during the background parse; returning null makes the parse return null without
	 * reading the stream.
	 */
	protected abstract SOAPMessageHandler createBackgroundSOAPMessageHandler();
}
