/*
 * Checks UpdatePolls, which holds the polls in the static listPoll, saves them to the database,
 * fetches and pages them from the backend, and posts polls, votes and abuse reports. The posting
 * calls answer with a string: empty on success, otherwise the save or banish message.
 * Synchronization and paging instead fail with their own messages when the backend is down.
 */
package com.raldebex.bordeaux.service;

import static org.junit.Assert.*;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.TestSupport;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Poll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdatePollsTest extends TestSupport {

	/**
	 * listPoll and lastUpdate are static and reset to null, so each test starts without cached
	 * polls.
	 */
	@Before
	public void reset() {
		UpdatePolls.listPoll = null;
		UpdatePolls.lastUpdate = null;
	}

	@Test
	public void savedPollsComeBackNewestFirstWithTheirCounts() throws Exception {
		// Poll arguments, as the getters read them: id, user, title, date, lastComment, iLikeNum,
		// iDislikeNum, iDontcareNum, nbComments.
		UpdatePolls.listPoll = Arrays.asList(
				new Poll("1", "girondin33", "Is the new kit a good one?", date("07 Dec 2026 09:30:00 GMT"),
						date("08 Dec 2026 11:00:00 GMT"), 12, 5, 2, 1),
				new Poll("2", "marine", "Keep the 4-3-3?", date("10 Dec 2026 18:00:00 GMT"), null, 8, 3, 1, 0));
		UpdatePolls.saveDatabase(app());
		awaitRows(DataProvider.URI_POLL, 2);
		// Nulling the list makes getList read back the two saved rows.
		UpdatePolls.listPoll = null;

		List<Poll> list = UpdatePolls.getList(app());
		// Poll 2 (10 Dec) comes before poll 1 (7 Dec), because polls are read newest first.
		assertEquals("2", list.get(0).getId());
		assertEquals("Keep the 4-3-3?", list.get(0).getTitle());
		// A null lastComment is expected to stay null rather than gain a date.
		assertNull(list.get(0).getLastComment());
		Poll poll = list.get(1);
		assertEquals("girondin33", poll.getUser());
		assertEquals(date("08 Dec 2026 11:00:00 GMT"), poll.getLastComment());
		assertEquals(Arrays.asList(12, 5, 2, 1),
				Arrays.asList(poll.getILikeNum(), poll.getIDislikeNum(), poll.getIDontcareNum(), poll.getNbComments()));
	}

	@Test
	public void anEmptyDatabaseIsFilledFromTheServerAnEmptyUserAndTitleIncluded() throws Exception {
		// The backend holds this poll with an empty user and title. With an empty database,
		// getList fetches it and is expected to list it last with its empty strings kept.
		backend.polls.add(Map.of("id", "9", "user", "", "title", "", "date", "Sun, 06 Dec 2026 09:00:00 GMT", "lastComment", "",
				"iLikeNum", "0", "iDislikeNum", "0", "iDontcareNum", "0", "nbComments", "0"));
		List<Poll> list = UpdatePolls.getList(app());
		assertEquals(Arrays.asList("", ""), Arrays.asList(list.get(list.size() - 1).getUser(), list.get(list.size() - 1).getTitle()));
	}

	@Test
	public void synchronizationAndMoreReadThePollsNewestFirst() throws Exception {
		UpdatePolls.synchronization(app());
		List<Poll> list = UpdatePolls.listPoll;
		int size = list.size();
		// The first poll must be strictly newer than the second.
		assertTrue(list.get(0).getDate().after(list.get(1).getDate()));
		awaitRows(DataProvider.URI_POLL, size);

		// Fetching past the first poll appends the remaining size - 1 polls to the same list
		// object. With 3 polls the list grows to 5, and index 3 holds the old second poll again.
		UpdatePolls.morePolls(app(), 1);
		assertEquals(2 * size - 1, list.size());
		assertEquals(list.get(1).getId(), list.get(size).getId());
	}

	@Test
	public void aNewPollComesFirstAndAVoteMovesItsCounter() throws Exception {
		signIn("fan");
		assertEquals("", UpdatePolls.addPoll(activity(), "Who should captain the team?", "phone"));
		UpdatePolls.synchronization(app());
		Poll poll = UpdatePolls.listPoll.get(0);
		assertEquals("Who should captain the team?", poll.getTitle());
		// A new poll starts with all four counters at 0.
		assertEquals(Arrays.asList(0, 0, 0, 0),
				Arrays.asList(poll.getILikeNum(), poll.getIDislikeNum(), poll.getIDontcareNum(), poll.getNbComments()));

		// A score of -1 is expected to count as a dislike, raising iDislikeNum to 1 after the next
		// synchronization.
		assertEquals("", UpdatePolls.addVote(activity(), poll.getId(), -1));
		UpdatePolls.synchronization(app());
		assertEquals(Integer.valueOf(1), UpdatePolls.listPoll.get(0).getIDislikeNum());
		// An empty title is refused with the save error string.
		assertEquals(app().getString(R.string.error_save), UpdatePolls.addPoll(activity(), "", "phone"));
	}

	@Test
	public void reportingAPollIsRecordedAndABanishedUserIsRefused() throws Exception {
		signIn("fan");
		assertEquals("", UpdatePolls.addAbuse(activity(), "1"));
		assertTrue(backend.reports.contains("poll 1 by fan"));
		// A score of 7 matches no counter, so the vote gives the save error string.
		assertEquals(app().getString(R.string.error_save), UpdatePolls.addVote(activity(), "1", 7));

		signIn("troll");
		// The banished troll gets the banish message even with a valid score.
		assertEquals(app().getString(R.string.error_banish), UpdatePolls.addVote(activity(), "1", 1));
	}

	@Test
	public void aBackendThatIsDownGivesThePollsOwnMessages() throws Throwable {
		whileDown(() -> {
			// Each call has its own message: synchronization and morePolls throw, while addAbuse
			// returns the save error.
			assertFailsWith(R.string.error_synchronize_polls, () -> UpdatePolls.synchronization(app()));
			assertFailsWith(R.string.error_add_more_polls, () -> UpdatePolls.morePolls(app(), 0));
			assertEquals(app().getString(R.string.error_save), UpdatePolls.addAbuse(activity(), "1"));
		});
	}
}
