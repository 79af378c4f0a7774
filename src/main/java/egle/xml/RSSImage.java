package egle.xml;

/**
 * Data bean representing the image of an RSS channel.
 * <p>
 * RSSHandler records only that the channel declares an image; it reads none of its fields.
 */
public class RSSImage {
}
