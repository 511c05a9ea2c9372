/*
 * Checks the launcher's screen end to end against the test backend: the expected lines while it is
 * up, and exactly the four services' error messages, in section order, while it is down.
 */
package com.raldebex.bordeaux.activity;

import static org.junit.Assert.*;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.TestSupport;
import com.raldebex.bordeaux.service.UpdateCommunity;
import com.raldebex.bordeaux.service.UpdateMatch;
import com.raldebex.bordeaux.service.UpdatePolls;
import com.raldebex.bordeaux.service.UpdateRss;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

	/**
	 * The services keep static state across tests; clearing it makes every test synchronize again.
	 */
	@Before
	public void reset() {
		UpdateRss.init();
		UpdateMatch.lastUpdate = null;
		UpdateCommunity.lastUpdate = null;
		UpdatePolls.lastUpdate = null;
	}

	@Test
	public void theStartShowsTheBackendsItems() throws Exception {
		String shown = shownOnStart();
		// News comes first and polls last, as in the worker's section order; the fixture's date
		// text depends on the locale, so only its prefix is checked.
		assertTrue(shown, shown.startsWith("Bordeaux win the derby (Sud Ouest)\n"));
		assertTrue(shown, shown.contains("\nBordeaux 3 - 1 Pau\n"));
		assertTrue(shown, shown.contains("\nBordeaux - Metz, "));
		assertTrue(shown, shown.contains("\ngirondin33: What a finish on Friday!\n"));
		assertTrue(shown, shown.endsWith("\nIs the new kit a good one? (12 / 5 / 2)\n"));
	}

	@Test
	public void withTheBackendDownTheStartShowsEachServicesMessage() throws Throwable {
		// Each failing section adds exactly one line, so the whole screen must equal the four
		// messages in order.
		whileDown(() -> assertEquals(app().getString(R.string.error_synchronize_rss) + "\n"
				+ app().getString(R.string.error_synchronize_calendar) + "\n"
				+ app().getString(R.string.error_synchronize_community) + "\n"
				+ app().getString(R.string.error_synchronize_polls) + "\n", shownOnStart()));
	}
}
