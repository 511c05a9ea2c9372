package com.raldebex.bordeaux.models;

import java.util.Comparator;
import java.util.Date;

/**
 * One match of the calendar. A match with a home score is a result, one without is a fixture.
 * The natural order is by date, the earliest first; a match without a date comes last.
 */
public class Match implements Comparable<Match> {
	/**
	 * ref is the key that URI_INCIDENT/<ref> uses to select this match's incidents.
	 */
	private Integer ref;
	private String journee;
	private Date date;
	private String clubDomicile;
	private String clubExterieur;
	/**
	 * Both scores stay null for a fixture; a set home score makes the match a result.
	 */
	private Integer nbButClubDomicile;
	private Integer nbButClubExterieur;
	private Date dateMatchReporte;
	private String tv;
	private String competition;

	public Match(Integer ref, String journee, Date date, String clubDomicile, String clubExterieur,
			Integer nbButClubDomicile, Integer nbButClubExterieur, Date dateMatchReporte, String tv,
			String competition) {
		this.ref = ref;
		this.journee = journee;
		this.date = date;
		this.clubDomicile = clubDomicile;
		this.clubExterieur = clubExterieur;
		this.nbButClubDomicile = nbButClubDomicile;
		this.nbButClubExterieur = nbButClubExterieur;
		this.dateMatchReporte = dateMatchReporte;
		this.tv = tv;
		this.competition = competition;
	}

	public Integer getRef() {
		return ref;
	}

	public String getJournee() {
		return journee;
	}

	public Date getDate() {
		return date;
	}

	public String getClubDomicile() {
		return clubDomicile;
	}

	public String getClubExterieur() {
		return clubExterieur;
	}

	public Integer getNbButClubDomicile() {
		return nbButClubDomicile;
	}

	public Integer getNbButClubExterieur() {
		return nbButClubExterieur;
	}

	public Date getDateMatchReporte() {
		return dateMatchReporte;
	}

	public String getTv() {
		return tv;
	}

	public String getCompetition() {
		return competition;
	}

	/**
	 * Unlike the news, board and polls, the earliest match comes first, so a sorted calendar reads
	 * in playing order. Undated matches go last.
	 */
	@Override
	public int compareTo(Match another) {
		return Comparator.nullsLast(Comparator.<Date>naturalOrder()).compare(date, another.date);
	}
}
