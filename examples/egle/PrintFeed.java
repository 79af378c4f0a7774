package egle;

import egle.android.net.HttpClient;
import egle.xml.RSSChannel;
import egle.xml.RSSEnclosure;
import egle.xml.RSSHandler;
import egle.xml.RSSItem;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * The egle library as a caller uses it: fetches the RSS 2.0 feed at the URL given as the argument
 * with a synchronous HttpClient request, parses it with RSSHandler and prints the channel's title,
 * then each item's title and link and its enclosures. A feed that cannot be fetched or parsed
 * prints the status code or the parse error, and exits with 1. Run it with the README's command.
 */
public class PrintFeed extends HttpClient<RSSHandler> {

    private final URL url;
    private Exception parseError;

    private PrintFeed(URL url) {
        this.url = url;
    }

    @Override
    protected Method getMethod() {
        return Method.GET;
    }

    @Override
    protected URL getURL() {
        return url;
    }

    @Override
    protected RSSHandler parseInput(InputStream in) {
        RSSHandler handler = new RSSHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, handler);
            return handler;
        } catch (SAXException | ParserConfigurationException | IOException e) {
            parseError = e;
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: PrintFeed <feed URL>");
            System.exit(2);
        }
        PrintFeed request = new PrintFeed(new URL(args[0]));
        RSSHandler feed = request.execute();
        if (feed == null) {
            if (request.parseError != null) {
                System.err.println("Cannot parse the feed: " + request.parseError);
            } else if (request.getResponseCode() == HTTP_NO_RESPONSE) {
                System.err.println("No response from " + args[0]);
            } else {
                System.err.println("HTTP status " + request.getResponseCode());
            }
            System.exit(1);
        }
        for (RSSChannel channel : feed.getChannels()) {
            System.out.println(channel.getTitle());
            for (RSSItem item : channel.getItems()) {
                System.out.println("- " + item.getTitle() + "  " + item.getLink());
                for (RSSEnclosure enclosure : item.getEnclosures()) {
                    System.out.println("    " + enclosure.getUrl() + "  " + enclosure.getType() + "  " + enclosure.getLength() + " bytes");
                }
            }
        }
    }
}
