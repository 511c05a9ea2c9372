/*
 * Checks UpdateRss, which holds the news list and the list of sources in static state. It saves
 * the news to the database and fetches them page by page from the backend, skipping sites the
 * preferences turn off. A site is turned off by storing "0" under its name in the app's shared
 * preferences.
 */
package com.raldebex.bordeaux.service;

import static org.junit.Assert.*;

import android.content.Context;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.TestSupport;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.RssItem;
import com.raldebex.bordeaux.utils.Util;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateRssTest extends TestSupport {

	@Before
	public void reset() {
		// init runs before each test, so news cached by one test do not reach the next.
		UpdateRss.init();
	}

	@Test
	public void savedNewsComeBackFromTheDatabaseNewestFirst() throws Exception {
		// RssItem arguments, as the getters read them: title, description, pubDate, link, site,
		// image.
		UpdateRss.setRssList(Arrays.asList(
				new RssItem("Old", "d1", date("Mon, 07 Dec 2026 12:00:00 GMT"), "l1", "Sud Ouest", null),
				new RssItem("New", "d2", date("Fri, 11 Dec 2026 21:40:00 GMT"), "l2", "Club site", "i2")));
		UpdateRss.saveDatabase(app());
		awaitRows(DataProvider.URI_RSS, 2);
		// Calling init again empties the cache, so getList has to read the saved rows.
		UpdateRss.init();

		List<RssItem> list = UpdateRss.getList(app());
		assertEquals("New", list.get(0).getTitle());
		assertEquals("d2", list.get(0).getDescription());
		assertEquals("l2", list.get(0).getLink());
		assertEquals("Club site", list.get(0).getSite());
		assertEquals("i2", list.get(0).getImage());
		assertEquals(date("Fri, 11 Dec 2026 21:40:00 GMT"), list.get(0).getPubDate());
		assertEquals("Old", list.get(1).getTitle());
		// A null image is expected to stay null.
		assertNull(list.get(1).getImage());
	}

	@Test
	public void synchronizationKeepsTheActiveSitesAndListsEverySite() throws Exception {
		// commit writes synchronously, so the setting is stored before synchronization runs.
		app().getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("Club site", "0").commit();
		// With Club site off, two items are expected, yet listRssSource still names both sites,
		// with Club site second.
		UpdateRss.synchronization(app());
		List<RssItem> list = UpdateRss.getRssList();
		assertEquals(2, list.size());
		assertEquals("Bordeaux win the derby", list.get(0).getTitle());
		assertEquals("Sud Ouest", list.get(1).getSite());
		assertEquals(2, UpdateRss.listRssSource.size());
		assertEquals("Club site", UpdateRss.listRssSource.get(1).getSite());
		awaitRows(DataProvider.URI_RSS, 2);
	}

	@Test
	public void getMoreAddsTheNextPagesActiveSitesAndAnEmptyPageAddsNothing() throws Exception {
		app().getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("Sport Daily", "0").commit();
		UpdateRss.synchronization(app());
		// After page 2 the list is expected to hold PAGE_SIZE + 1 = 6 items, with the page-2 item
		// at index 5.
		UpdateRss.getMore(app(), 2);
		assertEquals(Backend.PAGE_SIZE + 1, UpdateRss.getRssList().size());
		assertEquals("Coach: we have to keep going", UpdateRss.getRssList().get(Backend.PAGE_SIZE).getTitle());
		// Page 3 is expected to add nothing, which leaves 6 items.
		UpdateRss.getMore(app(), 3);
		assertEquals(Backend.PAGE_SIZE + 1, UpdateRss.getRssList().size());
	}

	@Test
	public void aBackendThatIsDownGivesTheNewsOwnMessage() throws Throwable {
		whileDown(() -> {
			assertFailsWith(R.string.error_synchronize_rss, () -> UpdateRss.synchronization(app()));
		});
	}
}
