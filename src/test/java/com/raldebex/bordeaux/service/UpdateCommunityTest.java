/*
 * Exercises UpdateCommunity against the provider and the test backend: stored messages, filling an
 * empty database, paging, posting, reporting and failures. The static list and timestamp are
 * cleared before each test. Sign-in goes through AccountsActivity, so the cookie is the one the
 * app itself stores.
 */
package com.raldebex.bordeaux.service;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.TestSupport;
import com.raldebex.bordeaux.activity.AccountsActivity;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Community;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateCommunityTest extends TestSupport {

	@Before
	public void reset() {
		// Both fields are static and outlive a test; left set, getList could answer from the
		// previous test's list.
		UpdateCommunity.listCommunity = null;
		UpdateCommunity.lastUpdate = null;
	}

	@Test
	public void storedMessagesComeBackNewestFirst() throws Exception {
		// The rows are inserted oldest first, so the order checked below proves that getList sorts
		// them.
		app().getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(
				new Community("1", "marine", "Who is going to Lyon?", "https://club.example/tickets", date("10 Dec 2026 08:00:00 GMT"))));
		app().getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(
				new Community("2", "girondin33", "What a finish!", null, date("11 Dec 2026 22:10:00 GMT"))));

		List<Community> list = UpdateCommunity.getList(app());
		assertEquals(2, list.size());
		assertEquals("2", list.get(0).getId());
		assertEquals("girondin33", list.get(0).getUser());
		assertEquals("What a finish!", list.get(0).getMessage());
		// A null link stays null through the database round trip.
		assertNull(list.get(0).getLink());
		assertEquals("https://club.example/tickets", list.get(1).getLink());
		assertEquals(date("10 Dec 2026 08:00:00 GMT"), list.get(1).getDate());
	}

	@Test
	public void anEmptyDatabaseIsFilledFromTheBoardAnEmptyUserAndMessageIncluded() throws Exception {
		// Empty user and message must come back as "", not null; dated earliest, this message
		// sorts last.
		backend.community.add(Map.of("id", "9", "user", "", "message", "", "date", "Mon, 07 Dec 2026 09:00:00 GMT", "link", ""));
		List<Community> list = UpdateCommunity.getList(app());
		assertEquals(Arrays.asList("", ""), Arrays.asList(list.get(list.size() - 1).getUser(), list.get(list.size() - 1).getMessage()));
	}

	@Test
	public void synchronizationAndMoreReadTheBoardNewestFirst() throws Exception {
		UpdateCommunity.synchronization(app());
		List<Community> list = UpdateCommunity.listCommunity;
		int size = list.size();
		assertTrue(list.get(0).getDate().after(list.get(1).getDate()));
		// Waits until the save thread has stored all size rows before paging, so the two don't
		// write at the same time.
		awaitRows(DataProvider.URI_COMMUNITY, size);

		// Appends to the same list. With size 5 it grows to 9, and the first appended message
		// equals the board's second, so offset 1 starts one message in.
		UpdateCommunity.moreCommunity(app(), 1);
		assertEquals(2 * size - 1, list.size());
		assertEquals(list.get(1).getId(), list.get(size).getId());
	}

	@Test
	public void postingAsksToSignInFirstThenComesBackOnTheNextSynchronization() throws Exception {
		Activity activity = activity();
		// With no stored cookie the call answers "unknown" and opens the sign-in screen instead of
		// posting.
		assertEquals("unknown", UpdateCommunity.addCommunity(activity, "Allez Bordeaux!", null, "phone"));
		assertEquals(AccountsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		signIn("fan");
		// An empty answer means the post was accepted; the next synchronization shows it first,
		// under the signed-in account.
		assertEquals("", UpdateCommunity.addCommunity(activity, "Allez Bordeaux!", null, "phone"));
		UpdateCommunity.synchronization(activity);
		assertEquals("Allez Bordeaux!", UpdateCommunity.listCommunity.get(0).getMessage());
		assertEquals("fan", UpdateCommunity.listCommunity.get(0).getUser());
		// An empty message is refused with the generic save error.
		assertEquals(activity.getString(R.string.error_save), UpdateCommunity.addCommunity(activity, "", null, "phone"));
	}

	@Test
	public void reportingAMessageIsRecordedAndABanishedUserIsRefused() throws Exception {
		signIn("fan");
		// The backend records each report as "community <id> by <account>".
		assertEquals("", UpdateCommunity.addAbuse(activity(), "2", "phone"));
		assertTrue(backend.reports.contains("community 2 by fan"));

		// "troll" is banished when the backend starts, so both the report and the post get
		// error_banish.
		signIn("troll");
		assertEquals(app().getString(R.string.error_banish), UpdateCommunity.addAbuse(activity(), "1", "phone"));
		assertEquals(app().getString(R.string.error_banish), UpdateCommunity.addCommunity(activity(), "Hi", null, "phone"));
	}

	@Test
	public void aBackendThatIsDownGivesTheBoardsOwnMessages() throws Throwable {
		whileDown(() -> {
			assertFailsWith(R.string.error_synchronize_community, () -> UpdateCommunity.synchronization(app()));
			assertFailsWith(R.string.error_add_more_community, () -> UpdateCommunity.moreCommunity(app(), 0));
			// Posting reports failure through its return value, while synchronization and paging
			// throw.
			assertEquals(app().getString(R.string.error_save), UpdateCommunity.addCommunity(activity(), "Hi", null, "phone"));
		});
	}
}
