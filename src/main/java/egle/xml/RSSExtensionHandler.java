package egle.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for the elements of one RSS extension namespace, registered on an RSSHandler.
 * <p>
 * It receives the elements of its namespace found directly in a channel or in an item; the
 * text of an element is available from {@link RSSHandler#getCharacters()} at its end.
 */
public interface RSSExtensionHandler {

	/**
	 * Return the namespace URI handled.
	 *
	 * @return  The namespace URI.
	 */
	String getNamespace();

	void onChannelStartExtensionElement(RSSHandler handler, RSSChannel channel, String uri,
		String localName, String qName, Attributes attributes) throws SAXException;

	void onChannelEndExtensionElement(RSSHandler handler, RSSChannel channel, String uri,
		String localName, String qName) throws SAXException;

	void onItemStartExtensionElement(RSSHandler handler, RSSItem item, String uri,
		String localName, String qName, Attributes attributes) throws SAXException;

	void onItemEndExtensionElement(RSSHandler handler, RSSItem item, String uri,
		String localName, String qName) throws SAXException;
}
