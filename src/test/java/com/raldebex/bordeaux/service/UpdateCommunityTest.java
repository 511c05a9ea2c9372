package com.raldebex.bordeaux.service;

import static com.raldebex.bordeaux.TestSupport.*;
import static org.junit.Assert.*;

import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Community;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCommunityTest {

	@Before
	public void reset() {
		UpdateCommunity.listCommunity = null;
		UpdateCommunity.lastUpdate = null;
	}

	@Test
	public void storedMessagesComeBackNewestFirst() throws Exception {
		app().getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(
				new Community("1", "marine", "Who is going to Lyon?", "https://club.example/tickets", date("10 Dec 2026 08:00:00 GMT"))));
		app().getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(
				new Community("2", "girondin33", "What a finish!", null, date("11 Dec 2026 22:10:00 GMT"))));

		List<Community> list = UpdateCommunity.getList(app());
		assertEquals(2, list.size());
		assertEquals("2", list.get(0).getId());
		assertEquals("girondin33", list.get(0).getUser());
		assertEquals("What a finish!", list.get(0).getMessage());
		assertNull(list.get(0).getLink());
		assertEquals("https://club.example/tickets", list.get(1).getLink());
		assertEquals(date("10 Dec 2026 08:00:00 GMT"), list.get(1).getDate());
	}
}
