package com.raldebex.bordeaux.service;

import static com.raldebex.bordeaux.TestSupport.*;
import static org.junit.Assert.*;

import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.RssItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateRssTest {

	@Before
	public void reset() {
		UpdateRss.init();
	}

	@Test
	public void savedNewsComeBackFromTheDatabaseNewestFirst() throws Exception {
		UpdateRss.setRssList(Arrays.asList(
				new RssItem("Old", "d1", date("Mon, 07 Dec 2026 12:00:00 GMT"), "l1", "Sud Ouest", null),
				new RssItem("New", "d2", date("Fri, 11 Dec 2026 21:40:00 GMT"), "l2", "Club site", "i2")));
		UpdateRss.saveDatabase(app());
		awaitRows(DataProvider.URI_RSS, 2);
		UpdateRss.init();

		List<RssItem> list = UpdateRss.getList(app());
		assertEquals("New", list.get(0).getTitle());
		assertEquals("d2", list.get(0).getDescription());
		assertEquals("l2", list.get(0).getLink());
		assertEquals("Club site", list.get(0).getSite());
		assertEquals("i2", list.get(0).getImage());
		assertEquals(date("Fri, 11 Dec 2026 21:40:00 GMT"), list.get(0).getPubDate());
		assertEquals("Old", list.get(1).getTitle());
		assertNull(list.get(1).getImage());
	}
}
