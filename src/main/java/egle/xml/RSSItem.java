package egle.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Data bean representing an RSS item. Fields the message does not carry stay null.
 */
public class RSSItem {
	private String title;
	private String link;
	private String description;
	private String guid;
	private String pubDate;
	private List<RSSEnclosure> enclosures = new ArrayList<RSSEnclosure>();

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return this.link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGuid() {
		return this.guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getPubDate() {
		return this.pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	/**
	 * Return the live list of enclosures; RSSHandler appends to it while parsing.
	 *
	 * @return  The enclosures of the item.
	 */
	public List<RSSEnclosure> getEnclosures() {
		return this.enclosures;
	}
}
