/*
 * Builds RSS channels, with their items, image and item enclosures, from the SAX events of a
 * parsed feed. startElement creates objects and sets status bits. characters gathers text, and
 * endElement copies that text into the newest channel or item, which is always the last entry of
 * its list. Elements in a namespace go to the extension handler registered for that URI, but only
 * while the parser is directly inside a channel or an item. startDocument resets the state, and
 * getChannels is read once parsing has finished.
 */
package egle.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for Really Simple Syndication messages.
 */
public final class RSSHandler extends DefaultHandler {
	public static final String ELEMENT_COPYRIGHT = "copyright";
	public static final String ELEMENT_CHANNEL = "channel";
	public static final String ELEMENT_DESCRIPTION = "description";
	public static final String ELEMENT_DOCS = "docs";
	public static final String ELEMENT_ENCLOSURE = "enclosure";
	public static final String ELEMENT_GENERATOR = "generator";
	public static final String ELEMENT_GUID = "guid";
	public static final String ELEMENT_IMAGE = "image";
	public static final String ELEMENT_ITEM = "item";
	public static final String ELEMENT_LANGUAGE = "language";
	public static final String ELEMENT_LAST_BUILD_DATE = "lastBuildDate";
	public static final String ELEMENT_LINK = "link";
	public static final String ELEMENT_MANAGING_EDITOR = "managingEditor";
	public static final String ELEMENT_PUB_DATE = "pubDate";
	public static final String ELEMENT_RSS = "rss";
	public static final String ELEMENT_TITLE = "title";
	public static final String ELEMENT_TTL = "ttl";
	public static final String ELEMENT_WEB_MASTER = "webMaster";

	/**
	 * Bit flags OR-ed into status. Each state is tested by exact equality, so RSS|CHANNEL = 3,
	 * RSS|CHANNEL|IMAGE = 7 and RSS|CHANNEL|ITEM = 11 are distinct, and an element in an
	 * unexpected place matches no branch.
	 */
	private static final int STATUS_IN_ELEMENT_RSS = 1;
	private static final int STATUS_IN_ELEMENT_CHANNEL = 2;
	private static final int STATUS_IN_ELEMENT_IMAGE = 4;
	private static final int STATUS_IN_ELEMENT_ITEM = 8;

	/**
	 * Text gathered since the latest start tag. It is emptied in startElement, so at an end tag it
	 * holds only text that followed the most recently opened element.
	 */
	private StringBuilder charactersStringBuilder = new StringBuilder();
	/**
	 * Extension handlers keyed by namespace URI. A second registration for the same namespace
	 * replaces the first.
	 */
	private HashMap<String, RSSExtensionHandler> extensionHandlers = new HashMap<>();
	/**
	 * Current nesting as a combination of the STATUS bits. Zero means outside any rss element.
	 */
	private int status;
	/**
	 * Null until an rss start tag is seen, then one entry per channel in document order.
	 */
	private List<RSSChannel> channels;

	/**
	 * Return the channels included in the parsed message.
	 *
	 * @return  The received channels.
	 */
	public List<RSSChannel> getChannels() {
		// Returns null if no rss element was parsed since the last startDocument. A later parse
		// assigns a new list, so a list returned earlier keeps its channels.
		return channels;
	}

	/**
	 * Register a custom RSS extension handler.
	 *
	 * @param handler  The handler to be registered.
	 */
	public void registerExtensionHandler(RSSExtensionHandler handler) {
		// A null handler, or one whose namespace is null, is ignored without error.
		if (handler != null) {
			String namespace = handler.getNamespace();
			if (namespace != null) {
				this.extensionHandlers.put(namespace, handler);
			}
		}
	}

	/**
	 * Unregister a custom RSS extension handler.
	 *
	 * @param namespace  Namespace assigned to the handler to be unregistered.
	 */
	public void unregisterExtensionHandler(String namespace) {
		this.extensionHandlers.remove(namespace);
	}

	/**
	 * Return the last character events received.
	 *
	 * @return  The received characters.
	 */
	public final String getCharacters() {
		// Extension handlers receive this object in their callbacks and can call this at an end
		// element to read that element's text.
		return this.charactersStringBuilder.toString();
	}

	@Override
	public final void startDocument() throws SAXException {
		// Resetting here lets one instance parse several documents in turn.
		this.status = 0;
		this.channels = null;
	}

	@Override
	public final void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {

		this.charactersStringBuilder.setLength(0);

		// Elements without a namespace are matched by qName, which equals the local name when
		// there is no prefix.
		if (uri.equals("")) {
			// Known RSS elements with no namespace (uri parameter == "")
			if(ELEMENT_ENCLOSURE.equals(qName)) {
				// Enclosures are recorded only directly inside an item (status 11), on the last
				// item of the last channel. An enclosure that createEnclosure rejects is dropped.
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
					RSSEnclosure enclosure = createEnclosure(attributes);
					if (enclosure != null) {
						List<RSSChannel> channels = this.channels;
						List<RSSItem> items = channels.get(channels.size() - 1).getItems();
						List<RSSEnclosure> enclosures = items.get(items.size() - 1).getEnclosures();
						enclosures.add(enclosure);
					}
				}
			} else if(ELEMENT_ITEM.equals(qName)) {
				// An item opens only directly inside a channel. It stays the target of item fields
				// until its end tag clears the ITEM bit.
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).getItems().add(new RSSItem());
					this.status |= STATUS_IN_ELEMENT_ITEM;
				}
			} else if(ELEMENT_IMAGE.equals(qName)) {
				// A new RSSImage replaces any earlier one on the channel. While the IMAGE bit is
				// set, title, link and description match neither the channel nor the item state,
				// so their text is not stored.
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setImage(new RSSImage());
					this.status |= STATUS_IN_ELEMENT_IMAGE;
				}
			} else if(ELEMENT_CHANNEL.equals(qName)) {
				// A channel outside rss, or nested in another channel, is ignored.
				if(this.status == STATUS_IN_ELEMENT_RSS) {
					this.channels.add(new RSSChannel());
					this.status |= STATUS_IN_ELEMENT_CHANNEL;
				}
			} else if(ELEMENT_RSS.equals(qName)) {
				// An rss start tag met while status is non-zero aborts parsing with an exception.
				if (this.status == 0) {
					this.channels = new ArrayList<RSSChannel>();
					this.status = STATUS_IN_ELEMENT_RSS;
				} else {
					throw new SAXException("Invalid element rss");
				}
			}
		} else {
			// Custom elements (namespace != "")
			if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
				RSSExtensionHandler extensionHandler = this.extensionHandlers.get(uri);
				if (extensionHandler != null) {
					List<RSSChannel> channels = this.channels;
					List<RSSItem> items = channels.get(channels.size() - 1).getItems();
					extensionHandler.onItemStartExtensionElement(this, items.get(items.size() - 1), uri, localName, qName, attributes);
				}
			} else if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
				RSSExtensionHandler extensionHandler = this.extensionHandlers.get(uri);
				if (extensionHandler != null) {
					List<RSSChannel> channels = this.channels;
					extensionHandler.onChannelStartExtensionElement(this, channels.get(channels.size() - 1), uri, localName, qName, attributes);
				}
			}
		}
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node across several calls, so the pieces are appended rather than
		// replaced.
		this.charactersStringBuilder.append(ch, start, length);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		if (uri.equals("")) {
			// Known RSS elements with no namespace (uri parameter == "")
			if(ELEMENT_TITLE.equals(qName)) {
				// Title, link, description and pubDate go to the current item when inside one,
				// otherwise to the current channel.
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
					List<RSSChannel> channels = this.channels;
					List<RSSItem> items = channels.get(channels.size() - 1).getItems();
					items.get(items.size() - 1).setTitle(
						this.charactersStringBuilder.toString());
				} else if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setTitle(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_LINK.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
					List<RSSChannel> channels = this.channels;
					List<RSSItem> items = channels.get(channels.size() - 1).getItems();
					items.get(items.size() - 1).setLink(
						this.charactersStringBuilder.toString());
				} else if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setLink(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_DESCRIPTION.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
					List<RSSChannel> channels = this.channels;
					List<RSSItem> items = channels.get(channels.size() - 1).getItems();
					items.get(items.size() - 1).setDescription(
						this.charactersStringBuilder.toString());
				} else if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setDescription(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_GUID.equals(qName)) {
				// guid is stored only for items. A guid directly inside a channel is ignored.
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
					List<RSSChannel> channels = this.channels;
					List<RSSItem> items = channels.get(channels.size() - 1).getItems();
					items.get(items.size() - 1).setGuid(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_PUB_DATE.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
					List<RSSChannel> channels = this.channels;
					List<RSSItem> items = channels.get(channels.size() - 1).getItems();
					items.get(items.size() - 1).setPubDate(
						this.charactersStringBuilder.toString());
				} else if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setPubDate(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_CHANNEL.equals(qName)) {
				// Closing a channel returns to the rss state, so a following channel start tag
				// adds another entry.
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					this.status = STATUS_IN_ELEMENT_RSS;
				}
			} else if(ELEMENT_LANGUAGE.equals(qName)) {
				// This and the following channel-only fields are ignored inside an item or an
				// image.
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setLanguage(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_COPYRIGHT.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setCopyright(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_MANAGING_EDITOR.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setManagingEditor(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_WEB_MASTER.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setWebMaster(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_LAST_BUILD_DATE.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setLastBuildDate(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_GENERATOR.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setGenerator(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_DOCS.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					List<RSSChannel> channels = this.channels;
					channels.get(channels.size() - 1).setDocs(
						this.charactersStringBuilder.toString());
				}
			} else if(ELEMENT_TTL.equals(qName)) {
				if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
					try {
						// Integer.valueOf does not trim, so text such as " 60" or "abc" throws and
						// is swallowed, and setTtl is not called.
						int ttl = Integer.valueOf(this.charactersStringBuilder.toString());
						List<RSSChannel> channels = this.channels;
						channels.get(channels.size() - 1).setTtl(ttl);
					} catch(NumberFormatException e) {}
				}
			} else if(ELEMENT_ITEM.equals(qName)) {
				if(this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
					this.status = STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL;
				}
			} else if(ELEMENT_IMAGE.equals(qName)) {
				if(this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_IMAGE)) {
					this.status = STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL;
				}
			} else if(ELEMENT_RSS.equals(qName)) {
				// The rss end tag resets status unconditionally, so later elements match no state.
				// The channels list stays available.
				this.status = 0;
			}
		} else {
			// Custom elements (namespace != "")
			if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL|STATUS_IN_ELEMENT_ITEM)) {
				RSSExtensionHandler extensionHandler = this.extensionHandlers.get(uri);
				if (extensionHandler != null) {
					List<RSSChannel> channels = this.channels;
					List<RSSItem> items = channels.get(channels.size() - 1).getItems();
					extensionHandler.onItemEndExtensionElement(this, items.get(items.size() - 1), uri, localName, qName);
				}
			} else if (this.status == (STATUS_IN_ELEMENT_RSS|STATUS_IN_ELEMENT_CHANNEL)) {
				RSSExtensionHandler extensionHandler = this.extensionHandlers.get(uri);
				if (extensionHandler != null) {
					List<RSSChannel> channels = this.channels;
					extensionHandler.onChannelEndExtensionElement(this, channels.get(channels.size() - 1), uri, localName, qName);
				}
			}
		}
	}

	/**
	 * Returns null unless length, type and url are all present, url parses as a URL and length is
	 * a non-negative int. For example, length "12345" is kept, while "-1" or "12.5" yields null.
	 */
	private RSSEnclosure createEnclosure(Attributes attributes) {
		RSSEnclosure enclosure = null;
		String length = attributes.getValue("length");
		String type = attributes.getValue("type");
		String url = attributes.getValue("url");
		if (length != null && type != null && url != null) {
			URL parsedUrl = null;
			try {
				parsedUrl = new URL(url);
			} catch(MalformedURLException e) {
			}
			Integer parsedLength = null;
			try {
				parsedLength = Integer.valueOf(length);
			} catch(NumberFormatException e) {
			}
			if (parsedUrl != null && parsedLength != null && parsedLength >= 0) {
				enclosure = new RSSEnclosure();
				enclosure.setUrl(parsedUrl);
				enclosure.setType(type);
				enclosure.setLength(parsedLength);
			}
		}
		return enclosure;
	}

}
