package com.raldebex.bordeaux.models;

import java.util.Comparator;
import java.util.Date;

/**
 * One comment on a poll. The natural order puts the newest comment first; a comment without a
 * date comes last.
 */
public class Comment implements Comparable<Comment> {
	private String id;
	private String idPoll;
	private String user;
	private String message;
	private Date date;
	private String link;

	public Comment(String id, String idPoll, String user, String message, Date date, String link) {
		this.id = id;
		this.idPoll = idPoll;
		this.user = user;
		this.message = message;
		this.date = date;
		this.link = link;
	}

	public String getId() {
		return id;
	}

	public String getIdPoll() {
		return idPoll;
	}

	public String getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}

	public Date getDate() {
		return date;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Newest first by date. An undated comment sorts after all dated ones. Two comments with equal
	 * dates or no dates compare as 0, whatever their other fields.
	 */
	@Override
	public int compareTo(Comment another) {
		return Comparator.nullsLast(Comparator.<Date>reverseOrder()).compare(date, another.date);
	}
}
