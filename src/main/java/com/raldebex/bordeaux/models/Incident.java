package com.raldebex.bordeaux.models;

import java.util.Comparator;

/**
 * One event of a match (goal, card, substitution). The natural order is by minute, the earliest
 * first; an incident without a minute comes last.
 */
public class Incident implements Comparable<Incident> {
	private Integer matchRef;
	private String type;
	private String info;
	private String player;
	private String playerOut;
	private Integer minute;
	private Integer team;

	public Incident(Integer matchRef, String type, String info, String player, String playerOut,
			Integer minute, Integer team) {
		this.matchRef = matchRef;
		this.type = type;
		this.info = info;
		this.player = player;
		this.playerOut = playerOut;
		this.minute = minute;
		this.team = team;
	}

	public String getPlayer() {
		return player;
	}

	public Integer getMinute() {
		return minute;
	}

	/**
	 * A goal at minute 12 comes before a card at 45, and one with no minute comes after both.
	 * Equal minutes compare as 0.
	 */
	@Override
	public int compareTo(Incident another) {
		return Comparator.nullsLast(Comparator.<Integer>naturalOrder()).compare(minute, another.minute);
	}
}
