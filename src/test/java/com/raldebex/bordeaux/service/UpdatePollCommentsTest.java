/*
 * Checks UpdatePollComments, which keeps each poll's comments in the static map hm keyed by poll
 * id, saves them per poll to the database and fetches them from the backend. The tests cover
 * reading back saved comments, filling an empty database from the server, and posting, paging and
 * reporting comments. They also check the error messages for an unknown poll, a banished user and
 * a backend that is down. One test checks through UpdatePolls that a new comment updates its
 * poll's count and last comment date.
 */
package com.raldebex.bordeaux.service;

import static org.junit.Assert.*;

import android.net.Uri;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.TestSupport;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Comment;
import com.raldebex.bordeaux.models.Poll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdatePollCommentsTest extends TestSupport {

	/**
	 * hm and lastUpdate are static, so they are cleared before each test to keep one test's cached
	 * comments from reaching the next.
	 */
	@Before
	public void reset() {
		UpdatePollComments.hm.clear();
		UpdatePollComments.lastUpdate = null;
	}

	@Test
	public void savingOnePollsCommentsKeepsTheOtherPollsAndReadsBackNewestFirst() throws Exception {
		// A comment of poll 2 is stored first, and it must survive the saving of poll 1. Comment
		// arguments, as the getters read them: id, idPoll, user, message, date, link.
		app().getContentResolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(
				new Comment("9", "2", "marine", "Other poll", date("01 Dec 2026 10:00:00 GMT"), null)));
		UpdatePollComments.hm.put("1", new ArrayList<>(Arrays.asList(
				new Comment("1", "1", "marine", "I like the collar.", date("08 Dec 2026 11:00:00 GMT"), null),
				new Comment("2", "1", "girondin33", "Too bright", date("09 Dec 2026 15:00:00 GMT"), "https://kit.example"))));
		// Saves only poll 1's entry of hm, then waits for its two rows under the poll's own URI.
		UpdatePollComments.saveDatabase(app(), "1");
		awaitRows(Uri.parse(DataProvider.URI_POLLCOMMENT + "/1"), 2);
		// Emptying the cache makes getList read the rows back from the database.
		UpdatePollComments.hm.clear();

		List<Comment> list = UpdatePollComments.getList(app(), "1");
		assertEquals(2, list.size());
		// Comment 2 (9 Dec) comes before comment 1 (8 Dec), because comments are read newest
		// first.
		assertEquals("2", list.get(0).getId());
		assertEquals("1", list.get(0).getIdPoll());
		assertEquals("Too bright", list.get(0).getMessage());
		assertEquals("https://kit.example", list.get(0).getLink());
		assertEquals("marine", list.get(1).getUser());
		// Poll 2 still has its one row after poll 1 was saved.
		assertEquals(1, UpdatePollComments.getList(app(), "2").size());
	}

	@Test
	public void anEmptyDatabaseIsFilledFromTheServerAnEmptyUserAndMessageIncluded() throws Exception {
		// The backend holds this poll 2 comment with an empty user, message and link. With an
		// empty database, getList is expected to fetch it and keep the empty strings.
		backend.comments.add(Map.of("id", "9", "pollId", "2", "user", "", "message", "", "date", "Sun, 06 Dec 2026 09:00:00 GMT", "link", ""));
		List<Comment> list = UpdatePollComments.getList(app(), "2");
		assertEquals(Arrays.asList("", ""), Arrays.asList(list.get(0).getUser(), list.get(0).getMessage()));
	}

	@Test
	public void aNewCommentComesFirstAndCountsOnItsPoll() throws Exception {
		signIn("fan");
		// An empty string is the success result of addPollComment.
		assertEquals("", UpdatePollComments.addPollComment(activity(), "1", "Love the stripes", null, "phone"));
		UpdatePollComments.synchronization(app(), "1");
		List<Comment> list = UpdatePollComments.hm.get("1");
		assertEquals("Love the stripes", list.get(0).getMessage());
		assertEquals("1", list.get(0).getIdPoll());
		awaitRows(Uri.parse(DataProvider.URI_POLLCOMMENT + "/1"), list.size());

		// Asks for the comments past the first one. With poll 1 holding two comments, [new, old]
		// gains old again, so the entry that ends the list is expected to carry the second
		// comment's id.
		UpdatePollComments.morePollComments(app(), "1", 1);
		assertEquals(list.get(1).getId(), UpdatePollComments.hm.get("1").get(list.size() - 1).getId());

		// The new comment should show on poll 1 as a count of 2 and as its last comment date.
		UpdatePolls.synchronization(app());
		Poll poll = UpdatePolls.listPoll.get(UpdatePolls.listPoll.size() - 1);
		assertEquals("1", poll.getId());
		assertEquals(Integer.valueOf(2), poll.getNbComments());
		assertEquals(list.get(0).getDate(), poll.getLastComment());
		// An unknown poll id gives the save error string rather than an exception.
		assertEquals(app().getString(R.string.error_save), UpdatePollComments.addPollComment(activity(), "99", "Hi", null, "phone"));
	}

	@Test
	public void reportingACommentIsRecordedAndABanishedUserIsRefused() throws Exception {
		signIn("fan");
		// Reporting comment 1 is expected to reach the backend as "pollcomment 1 by fan".
		assertEquals("", UpdatePollComments.addAbuse(activity(), "1"));
		assertTrue(backend.reports.contains("pollcomment 1 by fan"));

		signIn("troll");
		// The troll account is expected to be banished, which gives the banish message instead of
		// saving.
		assertEquals(app().getString(R.string.error_banish), UpdatePollComments.addPollComment(activity(), "1", "Hi", null, "phone"));
	}

	@Test
	public void anUnknownPollOrADownBackendGivesTheCommentsOwnMessages() throws Throwable {
		// Unknown poll 99 fails with the synchronization message when synchronizing and with the
		// more-comments message when paging.
		assertFailsWith(R.string.error_synchronize_poll_comments, () -> UpdatePollComments.synchronization(app(), "99"));
		assertFailsWith(R.string.error_add_more_poll_comments, () -> UpdatePollComments.morePollComments(app(), "99", 0));
		whileDown(() -> {
			assertFailsWith(R.string.error_synchronize_poll_comments, () -> UpdatePollComments.synchronization(app(), "1"));
			// While the backend is down, addAbuse returns the save error string instead of
			// throwing.
			assertEquals(app().getString(R.string.error_save), UpdatePollComments.addAbuse(activity(), "1"));
		});
	}
}
