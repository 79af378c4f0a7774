package egle.xml;

import java.net.URL;

/**
 * Data bean representing the media object attached to an RSS item.
 */
public class RSSEnclosure {
	private URL url;
	private String type;
	private int length;

	public URL getUrl() {
		return this.url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get the size of the media object.
	 *
	 * @return  The length in bytes.
	 */
	public int getLength() {
		return this.length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
