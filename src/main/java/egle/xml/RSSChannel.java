package egle.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Data bean representing an RSS channel. Fields the message does not carry stay null, and ttl
 * stays -1.
 */
public class RSSChannel {
	private String title;
	private String link;
	private String description;
	private String pubDate;
	private String language;
	private String copyright;
	private String managingEditor;
	private String webMaster;
	private String lastBuildDate;
	private String generator;
	private String docs;
	private int ttl = -1;
	private RSSImage image;
	private List<RSSItem> items = new ArrayList<RSSItem>();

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

	public String getPubDate() {
		return this.pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCopyright() {
		return this.copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getManagingEditor() {
		return this.managingEditor;
	}

	public void setManagingEditor(String managingEditor) {
		this.managingEditor = managingEditor;
	}

	public String getWebMaster() {
		return this.webMaster;
	}

	public void setWebMaster(String webMaster) {
		this.webMaster = webMaster;
	}

	public String getLastBuildDate() {
		return this.lastBuildDate;
	}

	public void setLastBuildDate(String lastBuildDate) {
		this.lastBuildDate = lastBuildDate;
	}

	public String getGenerator() {
		return this.generator;
	}

	public void setGenerator(String generator) {
		this.generator = generator;
	}

	public String getDocs() {
		return this.docs;
	}

	public void setDocs(String docs) {
		this.docs = docs;
	}

	/**
	 * Get the time to live of the channel.
	 *
	 * @return  The minutes the channel may be cached, or -1 when not given.
	 */
	public int getTtl() {
		return this.ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public RSSImage getImage() {
		return this.image;
	}

	public void setImage(RSSImage image) {
		this.image = image;
	}

	/**
	 * Return the live list of items; RSSHandler appends to it while parsing.
	 *
	 * @return  The items of the channel.
	 */
	public List<RSSItem> getItems() {
		return this.items;
	}
}
