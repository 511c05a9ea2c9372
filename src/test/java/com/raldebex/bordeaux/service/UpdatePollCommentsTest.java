package com.raldebex.bordeaux.service;

import static com.raldebex.bordeaux.TestSupport.*;
import static org.junit.Assert.*;

import android.net.Uri;

import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Comment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdatePollCommentsTest {

	@Before
	public void reset() {
		UpdatePollComments.hm.clear();
		UpdatePollComments.lastUpdate = null;
	}

	@Test
	public void savingOnePollsCommentsKeepsTheOtherPollsAndReadsBackNewestFirst() throws Exception {
		app().getContentResolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(
				new Comment("9", "2", "marine", "Other poll", date("01 Dec 2026 10:00:00 GMT"), null)));
		UpdatePollComments.hm.put("1", new ArrayList<>(Arrays.asList(
				new Comment("1", "1", "marine", "I like the collar.", date("08 Dec 2026 11:00:00 GMT"), null),
				new Comment("2", "1", "girondin33", "Too bright", date("09 Dec 2026 15:00:00 GMT"), "https://kit.example"))));
		UpdatePollComments.saveDatabase(app(), "1");
		awaitRows(Uri.parse(DataProvider.URI_POLLCOMMENT + "/1"), 2);
		UpdatePollComments.hm.clear();

		List<Comment> list = UpdatePollComments.getList(app(), "1");
		assertEquals(2, list.size());
		assertEquals("2", list.get(0).getId());
		assertEquals("1", list.get(0).getIdPoll());
		assertEquals("Too bright", list.get(0).getMessage());
		assertEquals("https://kit.example", list.get(0).getLink());
		assertEquals("marine", list.get(1).getUser());
		assertEquals(1, UpdatePollComments.getList(app(), "2").size());
	}
}
