/*
 * Checks how UpdateMatch splits matches into results and fixtures, orders each list, and reads one
 * match's incidents. The first two tests write rows straight through the content resolver and read
 * them back through UpdateMatch, so only the database path runs. The next two call synchronization
 * and loadIncidents. The last expects the calendar's error message both for an unknown match and
 * while the backend is down.
 */
package com.raldebex.bordeaux.service;

import static org.junit.Assert.*;

import android.content.ContentValues;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.TestSupport;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Incident;
import com.raldebex.bordeaux.models.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateMatchTest extends TestSupport {

	/**
	 * Writes a match as the values DataProvider.addMatch builds from it, bypassing UpdateMatch so
	 * that only the reading side is under test.
	 */
	private static void store(Match match) {
		app().getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
	}

	/**
	 * Builds the incident values by hand; a null minute is stored as a null column, which the
	 * ordering test relies on.
	 */
	private static void storeIncident(int ref, String player, Integer minute) {
		ContentValues values = new ContentValues();
		values.put("matchRef", ref);
		values.put("player", player);
		values.put("minute", minute);
		app().getContentResolver().insert(DataProvider.URI_INCIDENT, values);
	}

	@Test
	public void storedCalendarSplitsIntoResultsNewestFirstAndFixturesNextFirst() throws Exception {
		// The matches are stored out of date order, so the asserted order can only come from
		// sorting. Constructor arguments, as the assertions read them back: ref, journee, date,
		// the two clubs, nbButClubDomicile, nbButClubExterieur, dateMatchReporte, tv and
		// competition.
		store(new Match(102, "15", date("28 Nov 2026 19:00:00 GMT"), "Caen", "Bordeaux", 0, 0, null, null, "Ligue 2"));
		store(new Match(105, null, date("16 Jan 2027 18:00:00 GMT"), "Lyon", "Bordeaux", null, null, null, null, null));
		store(new Match(103, "16", date("11 Dec 2026 19:45:00 GMT"), "Bordeaux", "Pau", 3, 1, null, "beIN Sports", "Ligue 2"));
		store(new Match(104, "17", date("09 Jan 2027 19:00:00 GMT"), "Bordeaux", "Metz", null, null,
				date("09 Jan 2027 17:00:00 GMT"), "beIN Sports", "Ligue 2"));
		// Loads the stored rows before the list getters are asked for them.
		UpdateMatch.getFromDatabase(app());

		// Results are the matches that have scores, 0-0 included: 102 and 103. Match 103 (11 Dec)
		// comes ahead of 102 (28 Nov) because results run newest first.
		List<Match> results = UpdateMatch.getListResults(app());
		assertEquals(2, results.size());
		assertEquals(Integer.valueOf(103), results.get(0).getRef());
		assertEquals(Integer.valueOf(3), results.get(0).getNbButClubDomicile());
		assertEquals(Integer.valueOf(1), results.get(0).getNbButClubExterieur());
		// Match 102's 0 away goals must come back as 0, not null, since having a score is what
		// makes it a result.
		assertEquals(Integer.valueOf(0), results.get(1).getNbButClubExterieur());
		assertNull(results.get(1).getTv());

		// Fixtures are the two matches with null scores, earliest first: 104 on 9 Jan comes before
		// 105 on 16 Jan.
		List<Match> fixtures = UpdateMatch.getListFixtures(app());
		assertEquals(2, fixtures.size());
		assertEquals("Metz", fixtures.get(0).getClubExterieur());
		assertEquals(date("09 Jan 2027 17:00:00 GMT"), fixtures.get(0).getDateMatchReporte());
		assertNull(fixtures.get(0).getNbButClubDomicile());
		// Match 105 was stored with nulls for journee, dateMatchReporte and competition, and each
		// must come back as null.
		assertNull(fixtures.get(1).getJournee());
		assertNull(fixtures.get(1).getDateMatchReporte());
		assertNull(fixtures.get(1).getCompetition());
	}

	@Test
	public void storedIncidentsOfOneMatchComeByMinuteWithoutMinuteLast() throws Exception {
		// The minutes are stored out of order as 67, null and 12, plus one incident of match 102
		// that must be filtered out.
		storeIncident(101, "Diallo", 67);
		storeIncident(101, "Blanc", null);
		storeIncident(102, "Other match", 1);
		storeIncident(101, "Martin", 12);

		// Expected order is Martin (12), then Diallo (67), then Blanc, whose null minute sorts
		// after every number.
		List<Incident> incidents = UpdateMatch.getIncidentsFromDatabase(app(), 101);
		assertEquals(3, incidents.size());
		assertEquals("Martin", incidents.get(0).getPlayer());
		assertEquals("Diallo", incidents.get(1).getPlayer());
		assertNull(incidents.get(2).getMinute());
	}

	@Test
	public void synchronizationGivesResultsNewestFirstAndFixturesNextFirstAndSavesThem() throws Exception {
		// The asserted refs expect results 103, 102, 101 newest first and fixtures 104, 105
		// earliest first from the backend's calendar.
		UpdateMatch.synchronization(app());
		List<Match> results = UpdateMatch.getResults();
		assertEquals(Arrays.asList(103, 102, 101), Arrays.asList(results.get(0).getRef(), results.get(1).getRef(), results.get(2).getRef()));
		assertEquals(Integer.valueOf(3), results.get(0).getNbButClubDomicile());
		assertNull(results.get(1).getTv());
		List<Match> fixtures = UpdateMatch.getFixtures();
		assertEquals(Arrays.asList(104, 105), Arrays.asList(fixtures.get(0).getRef(), fixtures.get(1).getRef()));
		assertEquals(date("09 Jan 2027 17:00:00 GMT"), fixtures.get(0).getDateMatchReporte());
		assertNull(fixtures.get(1).getJournee());
		// Three results plus two fixtures make the five match rows the synchronization is expected
		// to save.
		awaitRows(DataProvider.URI_MATCH, 5);
	}

	@Test
	public void loadedIncidentsComeByMinute() throws Exception {
		// Fetches match 101's incidents; the five expected come ordered by minute, with Martin
		// first and minute 88 last.
		List<Incident> incidents = UpdateMatch.loadIncidents(app(), 101);
		assertEquals(5, incidents.size());
		assertEquals("Martin", incidents.get(0).getPlayer());
		assertEquals(Integer.valueOf(88), incidents.get(4).getMinute());
	}

	@Test
	public void anUnknownMatchOrADownBackendGivesTheCalendarsOwnMessage() throws Throwable {
		// Match 999 is expected to fail with the calendar's synchronization message, not an
		// incident-specific one.
		assertFailsWith(R.string.error_synchronize_calendar, () -> UpdateMatch.loadIncidents(app(), 999));
		// The same message is expected when synchronization cannot reach the backend.
		whileDown(() -> {
			assertFailsWith(R.string.error_synchronize_calendar, () -> UpdateMatch.synchronization(app()));
		});
	}
}
