package com.raldebex.bordeaux.models;

import java.util.Comparator;
import java.util.Date;

/**
 * One message of the fans' community board. The natural order puts the newest message first; a
 * message without a date comes last.
 */
public class Community implements Comparable<Community> {
	private String id;
	private String user;
	private String message;
	private String link;
	private Date date;

	public Community(String id, String user, String message, String link, Date date) {
		this.id = id;
		this.user = user;
		this.message = message;
		this.link = link;
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}

	public String getLink() {
		return link;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Same order as Comment: a message of 11 Dec comes before one of 10 Dec, and an undated one
	 * comes after both.
	 */
	@Override
	public int compareTo(Community another) {
		return Comparator.nullsLast(Comparator.<Date>reverseOrder()).compare(date, another.date);
	}
}
