/*
 * Holds one article as NewsParser builds it from an item element and DataProvider.addRss stores
 * it.
 */
package com.raldebex.bordeaux.models;

import java.util.Comparator;
import java.util.Date;

/**
 * One news article. The natural order puts the newest article first; an article without a date
 * comes last.
 */
public class RssItem implements Comparable<RssItem> {
	private String title;
	private String description;
	/**
	 * Null when the feed's pubDate tag is missing or empty; stored as NULL.
	 */
	private Date pubDate;
	private String link;
	private String site;
	private String image;

	public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.site = site;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getLink() {
		return link;
	}

	public String getSite() {
		return site;
	}

	public String getImage() {
		return image;
	}

	@Override
	public int compareTo(RssItem another) {
		// Reverse order puts the later pubDate first, so a sorted list opens with the newest
		// article and ends with the undated ones.
		return Comparator.nullsLast(Comparator.<Date>reverseOrder()).compare(pubDate, another.pubDate);
	}
}
