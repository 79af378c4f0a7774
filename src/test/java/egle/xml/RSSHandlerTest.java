/*
 * Parses RSS text with a namespace-aware SAX parser into RSSHandler and checks the channels,
 * items, image, enclosures and extension callbacks it builds. An extension handler registers for
 * one namespace. It is called at the end of each element of that namespace inside a channel or an
 * item, and it reads the element's text through the handler's getCharacters. The second test
 * expects unclosed XML, and an rss element nested in a channel, to throw SAXException.
 */
package egle.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class RSSHandlerTest {

    /**
     * The namespace URI that binds the itunes prefix in the feed to the Itunes extension below.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /** A caller's extension: the author of the channel and the duration of each item. */
    private static class Itunes implements RSSExtensionHandler {
        /**
         * Entries are collected in call order as "title localName=text", so the assertion also
         * checks which title was already known when each element ended.
         */
        final List<String> values = new ArrayList<>();

        @Override
        public String getNamespace() {
            return ITUNES;
        }

        @Override
        public void onChannelStartExtensionElement(RSSHandler handler, RSSChannel channel, String uri, String localName, String qName, Attributes attributes) {
        }

        @Override
        public void onChannelEndExtensionElement(RSSHandler handler, RSSChannel channel, String uri, String localName, String qName) {
            // The channel's title is read at this point, so it must be set before the extension
            // element ends; in the feed, title comes first.
            values.add(channel.getTitle() + " " + localName + "=" + handler.getCharacters());
        }

        @Override
        public void onItemStartExtensionElement(RSSHandler handler, RSSItem item, String uri, String localName, String qName, Attributes attributes) {
        }

        @Override
        public void onItemEndExtensionElement(RSSHandler handler, RSSItem item, String uri, String localName, String qName) {
            values.add(item.getTitle() + " " + localName + "=" + handler.getCharacters());
        }
    }

    private static RSSHandler parse(String xml, RSSExtensionHandler extension) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness, SAX reports an empty uri and no localName, which the
        // extension callbacks rely on.
        factory.setNamespaceAware(true);
        RSSHandler handler = new RSSHandler();
        // The second test registers null here and still expects parsing to reach the SAX error.
        handler.registerExtensionHandler(extension);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler;
    }

    @Test
    public void aFeedGivesItsChannelItemsImageEnclosuresAndExtensions() throws Exception {
        Itunes itunes = new Itunes();
        RSSHandler handler = parse("<rss version=\"2.0\" xmlns:itunes=\"" + ITUNES + "\"><channel>"
                + "<title>Lorrarex news</title><link>https://www.lorrarex.example</link><description>News</description>"
                + "<language>es</language><copyright>Lorrarex</copyright><ttl>60</ttl><itunes:author>Lorrarex</itunes:author>"
                + "<image><url>https://www.lorrarex.example/logo.png</url><title>Logo</title></image>"
                + "<item><title>Rates</title><guid>1</guid><description>New rates</description>"
                + "<enclosure url=\"https://www.lorrarex.example/1.mp3\" type=\"audio/mpeg\" length=\"1024\"/>"
                + "<enclosure url=\"https://www.lorrarex.example/2.mp3\" type=\"audio/mpeg\" length=\"-1\"/>"
                + "<itunes:duration>10:00</itunes:duration></item>"
                + "<item><title>Second</title></item>"
                + "</channel></rss>", itunes);

        RSSChannel channel = handler.getChannels().get(0);
        assertEquals("Lorrarex news", channel.getTitle());
        assertEquals("https://www.lorrarex.example", channel.getLink());
        assertEquals("es", channel.getLanguage());
        assertEquals(60, channel.getTtl());
        assertNotNull(channel.getImage());
        // Both items are counted, even though the second has only a title.
        assertEquals(2, channel.getItems().size());
        RSSItem item = channel.getItems().get(0);
        assertEquals("Rates", item.getTitle());
        assertEquals("1", item.getGuid());
        // The feed holds two enclosures, but only one is kept: the one with length -1 is left out.
        assertEquals(1, item.getEnclosures().size());
        assertEquals("https://www.lorrarex.example/1.mp3", item.getEnclosures().get(0).getUrl().toString());
        assertEquals(1024, item.getEnclosures().get(0).getLength());
        // Only the channel's author and the first item's duration appear, because the second item
        // has no extension element.
        assertEquals("[Lorrarex news author=Lorrarex, Rates duration=10:00]", itunes.values.toString());
    }

    @Test
    public void badXmlAndANestedRssAreRefused() throws Exception {
        // The first string ends inside an open title, so the parser fails at the end of input. The
        // second nests rss inside channel, which the handler refuses.
        for (String xml : new String[] { "<rss><channel><title>Open", "<rss><channel><rss/></channel></rss>" }) {
            try {
                parse(xml, null);
                // Reaching this line means no exception was thrown, and the failing XML is given
                // as the message.
                fail(xml);
            } catch (SAXException expected) {
            }
        }
    }
}
