/*
 * Carries one poll as the services read it and DataProvider.addPoll stores it; every field is
 * fixed at construction.
 */
package com.raldebex.bordeaux.models;

import java.util.Comparator;
import java.util.Date;

/**
 * One poll of the fans with its three vote counters. The natural order puts the newest poll
 * first; a poll without a date comes last.
 */
public class Poll implements Comparable<Poll> {
	private String id;
	private String user;
	private String title;
	private Date date;
	/**
	 * Stored by addPoll as milliseconds in lastComment, and as NULL when it is null.
	 */
	private Date lastComment;
	/**
	 * The counters are boxed, so each may be null and is then stored as NULL; the launcher prints
	 * them as like / dislike / don't-care.
	 */
	private Integer iLikeNum;
	private Integer iDislikeNum;
	private Integer iDontcareNum;
	private Integer nbComments;

	public Poll(String id, String user, String title, Date date, Date lastComment, Integer iLikeNum,
			Integer iDislikeNum, Integer iDontcareNum, Integer nbComments) {
		this.id = id;
		this.user = user;
		this.title = title;
		this.date = date;
		this.lastComment = lastComment;
		this.iLikeNum = iLikeNum;
		this.iDislikeNum = iDislikeNum;
		this.iDontcareNum = iDontcareNum;
		this.nbComments = nbComments;
	}

	public String getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}

	public Date getLastComment() {
		return lastComment;
	}

	public Integer getILikeNum() {
		return iLikeNum;
	}

	public Integer getIDislikeNum() {
		return iDislikeNum;
	}

	public Integer getIDontcareNum() {
		return iDontcareNum;
	}

	public Integer getNbComments() {
		return nbComments;
	}

	@Override
	public int compareTo(Poll another) {
		// Example: polls dated 10 and 11 Dec sort with 11 Dec first; a poll with a null date
		// follows both, and two null dates compare as equal.
		return Comparator.nullsLast(Comparator.<Date>reverseOrder()).compare(date, another.date);
	}
}
