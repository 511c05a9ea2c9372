package com.raldebex.bordeaux.service;

import static com.raldebex.bordeaux.TestSupport.*;
import static org.junit.Assert.*;

import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Poll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdatePollsTest {

	@Before
	public void reset() {
		UpdatePolls.listPoll = null;
		UpdatePolls.lastUpdate = null;
	}

	@Test
	public void savedPollsComeBackNewestFirstWithTheirCounts() throws Exception {
		UpdatePolls.listPoll = Arrays.asList(
				new Poll("1", "girondin33", "Is the new kit a good one?", date("07 Dec 2026 09:30:00 GMT"),
						date("08 Dec 2026 11:00:00 GMT"), 12, 5, 2, 1),
				new Poll("2", "marine", "Keep the 4-3-3?", date("10 Dec 2026 18:00:00 GMT"), null, 8, 3, 1, 0));
		UpdatePolls.saveDatabase(app());
		awaitRows(DataProvider.URI_POLL, 2);
		UpdatePolls.listPoll = null;

		List<Poll> list = UpdatePolls.getList(app());
		assertEquals("2", list.get(0).getId());
		assertEquals("Keep the 4-3-3?", list.get(0).getTitle());
		Poll poll = list.get(1);
		assertEquals("girondin33", poll.getUser());
		assertEquals(date("08 Dec 2026 11:00:00 GMT"), poll.getLastComment());
		assertEquals(Arrays.asList(12, 5, 2, 1),
				Arrays.asList(poll.getILikeNum(), poll.getIDislikeNum(), poll.getIDontcareNum(), poll.getNbComments()));
	}
}
