package egle.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for SOAP response messages.
 * Subclasses implement the method onBodyContentEndElement and
 * onBodyContentStartElement in order to parse body contents.
 */
public abstract class SOAPMessageHandler extends DefaultHandler {
	public static final String SOAP11_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAP12_ENVELOPE_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";
	public static final String ELEMENT_ENVELOPE = "Envelope";
	public static final String ELEMENT_HEADER = "Header";
	public static final String ELEMENT_BODY = "Body";
	public static final String ELEMENT_FAULT = "Fault";
	public static final String ELEMENT_FAULTCODE = "faultcode";
	public static final String ELEMENT_FAULTSTRING = "faultstring";
	public static final String ELEMENT_CODE = "Code";
	public static final String ELEMENT_VALUE = "Value";
	public static final String ELEMENT_REASON = "Reason";
	public static final String ELEMENT_TEXT = "Text";

	/**
	 * Tracks only envelope-namespace elements. SOAP 1.1 faultcode and faultstring are read in
	 * ON_FAULT; SOAP 1.2 Code/Value and Reason/Text use ON_FAULT_CODE and ON_FAULT_REASON.
	 */
	public enum ParserStatus {
		NOT_STARTED,
		ON_ENVELOPE,
		ON_HEADER,
		ON_BODY,
		ON_FAULT,
		ON_FAULT_CODE,
		ON_FAULT_REASON
	}

	private StringBuilder charactersStringBuilder = new StringBuilder();
	private ParserStatus parserStatus = ParserStatus.NOT_STARTED;
	private SOAPMessageResponse soapMessageResponse;
	private String faultCode;
	private String faultReason;
	private boolean faultElement;

	/**
	 * Return the message already parsed.
	 *
	 * @return  The SOAPMessageResponse object.
	 */
	public SOAPMessageResponse getMessageResponse() {
		// Null before an Envelope start in the current document, and kept after the Envelope
		// closes.
		return this.soapMessageResponse;
	}

	@Override
	public final void startDocument() throws SAXException {
		// Reset per document so the handler can be reused; the text buffer is cleared at each
		// start tag instead.
		this.parserStatus = ParserStatus.NOT_STARTED;
		this.soapMessageResponse = null;
		this.faultCode = null;
		this.faultReason = null;
	}

	@Override
	public final void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {

		// Cleared at every start tag, so getCharacters at an end tag gives the element's own text
		// for a leaf element.
		this.charactersStringBuilder.setLength(0);
		if (uri.equals(SOAP11_ENVELOPE_NAMESPACE) || uri.equals(SOAP12_ENVELOPE_NAMESPACE)) {
			if(ELEMENT_ENVELOPE.equals(localName)) {
				// A repeated Envelope start is ignored, while every other structural element
				// throws when out of place.
				if (this.parserStatus == ParserStatus.NOT_STARTED) {
					if (uri == null || uri.length() == 0) {
						throw new SAXException();
					} else {
						this.soapMessageResponse = new SOAPMessageResponse();
						this.parserStatus = ParserStatus.ON_ENVELOPE;
						// Runs after the response object is created, so getMessageResponse is
						// non-null inside it.
						onEnvelopeStart();
					}
				}
			} else if(ELEMENT_HEADER.equals(localName)) {
				// Header and Body are accepted only directly under Envelope; each returns to
				// ON_ENVELOPE on close, so their order and count are not checked.
				if (this.parserStatus == ParserStatus.ON_ENVELOPE) {
					this.parserStatus = ParserStatus.ON_HEADER;
				} else {
					throw new SAXException();
				}
			} else if(ELEMENT_BODY.equals(localName)) {
				if (this.parserStatus == ParserStatus.ON_ENVELOPE) {
					this.parserStatus = ParserStatus.ON_BODY;
				} else {
					throw new SAXException();
				}
			} else if(ELEMENT_FAULT.equals(localName)) {
				if (this.parserStatus == ParserStatus.ON_BODY) {
					this.parserStatus = ParserStatus.ON_FAULT;
				} else {
					throw new SAXException();
				}
			} else if(ELEMENT_CODE.equals(localName)) {
				if (this.parserStatus == ParserStatus.ON_FAULT) {
					this.parserStatus = ParserStatus.ON_FAULT_CODE;
				} else {
					throw new SAXException();
				}
			} else if(ELEMENT_REASON.equals(localName)) {
				if (this.parserStatus == ParserStatus.ON_FAULT) {
					this.parserStatus = ParserStatus.ON_FAULT_REASON;
				} else {
					throw new SAXException();
				}
			}
		} else if (this.parserStatus == ParserStatus.ON_BODY) {
			onBodyContentStartElement(uri, localName, qName, attributes);
		} else if (this.parserStatus == ParserStatus.ON_HEADER) {
			onHeaderContentStartElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		// Text may arrive in several chunks per node.
		this.charactersStringBuilder.append(ch, start, length);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// SOAP 1.1 fault children faultcode and faultstring are usually unqualified.
		if (uri.equals(SOAP11_ENVELOPE_NAMESPACE) || uri.equals(SOAP12_ENVELOPE_NAMESPACE)
				|| (uri.length() == 0 && this.parserStatus == ParserStatus.ON_FAULT
					&& (ELEMENT_FAULTCODE.equals(localName) || ELEMENT_FAULTSTRING.equals(localName)))) {
			if(ELEMENT_ENVELOPE.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_ENVELOPE) {
					throw new SAXException();
				}
				// onEnvelopeEnd runs before the status reset; the response stays available through
				// getMessageResponse.
				onEnvelopeEnd();
				this.parserStatus = ParserStatus.NOT_STARTED;
			} else if(ELEMENT_HEADER.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_HEADER) {
					throw new SAXException();
				}
				this.parserStatus = ParserStatus.ON_ENVELOPE;
			} else if(ELEMENT_BODY.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_BODY) {
					throw new SAXException();
				}
				this.parserStatus = ParserStatus.ON_ENVELOPE;
			} else if(ELEMENT_FAULT.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_FAULT) {
					throw new SAXException();
				}
				// faultCode and faultReason are reset only in startDocument, so a second Fault in
				// one message without its own code reuses the earlier values; nulls become
				// defaults in SOAPFault.
				SOAPFault fault = new SOAPFault(this.faultCode, this.faultReason);
				this.soapMessageResponse.setFault(fault);
				onFault(fault);
				// Back to ON_BODY so elements after the Fault go to the body callbacks.
				this.parserStatus = ParserStatus.ON_BODY;
			} else if(ELEMENT_FAULTCODE.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_FAULT) {
					throw new SAXException();
				}
				this.faultCode = this.charactersStringBuilder.toString();
			} else if(ELEMENT_FAULTSTRING.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_FAULT) {
					throw new SAXException();
				}
				this.faultReason = this.charactersStringBuilder.toString();
			} else if(ELEMENT_CODE.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_FAULT_CODE) {
					throw new SAXException();
				}
				this.parserStatus = ParserStatus.ON_FAULT;
			} else if(ELEMENT_VALUE.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_FAULT_CODE) {
					throw new SAXException();
				}
				// Subcode is not tracked, so every Value end inside Code overwrites faultCode and
				// the last Value wins, which is a nested Subcode's Value when one is present.
				this.faultCode = this.charactersStringBuilder.toString();
			} else if(ELEMENT_REASON.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_FAULT_REASON) {
					throw new SAXException();
				}
				this.parserStatus = ParserStatus.ON_FAULT;
			} else if(ELEMENT_TEXT.equals(localName)) {
				if (this.parserStatus != ParserStatus.ON_FAULT_REASON) {
					throw new SAXException();
				}
				// With several Text elements, for example one per language, the last one is kept.
				this.faultReason = this.charactersStringBuilder.toString();
			}
		} else if (this.parserStatus == ParserStatus.ON_BODY) {
			onBodyContentEndElement(uri, localName, qName);
		} else if (this.parserStatus == ParserStatus.ON_HEADER) {
			onHeaderContentEndElement(uri, localName, qName);
		}
	}

	/**
	 * Return the last character events received.
	 *
	 * @return  The received characters.
	 */
	protected final String getCharacters() {
		return this.charactersStringBuilder.toString();
	}

	/**
	 * Callback for a new element event received during the parsing of the body.
	 *
	 * @param uri  Namespace URI.
	 * @param localName  Local name.
	 * @param qName  Qualified name.
	 * @param attributes  Element attributes.
	 * @throws SAXException  The handler should throw a SAXException if message
	 *  contents are invalid.
	 */
	protected abstract void onBodyContentStartElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException;

	/**
	 * Callback for an end element event received during the parsing of the body.
	 *
	 * @param uri  Namespace URI.
	 * @param localName  Local name.
	 * @param qName  Qualified name.
	 * @throws SAXException  The handler should throw a SAXException if message
	 *  contents are invalid.
	 */
	protected abstract void onBodyContentEndElement(String uri, String localName, String qName)
		throws SAXException;

	/**
	 * Callback for a new element event received during the parsing of the
	 * header.
	 * <p>
	 * Default implementation does nothing. Can be overrided by subclasses.
	 * </p>
	 *
	 * @param uri  Namespace URI.
	 * @param localName  Local name.
	 * @param qName  Qualified name.
	 * @param attributes  Element attributes.
	 * @throws SAXException  The handler should throw a SAXException if message
	 *  contents are invalid.
	 */
	protected void onHeaderContentStartElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {}

	/**
	 * Callback for an end element event received during the parsing of the
	 * header.
	 * <p>
	 * Default implementation does nothing. Can be overrided by subclasses.
	 * </p>
	 *
	 * @param uri  Namespace URI.
	 * @param localName  Local name.
	 * @param qName  Qualified name.
	 * @throws SAXException  The handler should throw a SAXException if message
	 *  contents are invalid.
	 */
	protected void onHeaderContentEndElement(String uri, String localName, String qName)
		throws SAXException {}

	/**
	 * Callback for a start element Envelope event just received.
	 * <p>
	 * Default implementation does nothing. Can be overrided by subclasses.
	 * </p>
	 */
	protected void onEnvelopeStart() {}

	/**
	 * Callback for an end element Envelope event just received.
	 * <p>
	 * Default implementation does nothing. Can be overrided by subclasses.
	 * </p>
	 */
	protected void onEnvelopeEnd() {}

	/**
	 * Callback for an end element Fault event just received.
	 * <p>
	 * Default implementation does nothing. Can be overrided by subclasses.
	 * </p>
	 *
	 * @param fault  The SOAP fault received.
	 */
	protected void onFault(SOAPFault fault) {}
}
