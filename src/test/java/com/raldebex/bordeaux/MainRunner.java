package com.raldebex.bordeaux;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: the backend replacement, then the app's launcher under Robolectric, and prints
 * what its screen shows. Not part of the test run: mvn -B -ntp -q test -Dtest=MainRunner
 */
@RunWith(RobolectricTestRunner.class)
public class MainRunner extends TestSupport {

	@Test
	public void start() throws Exception {
		// The result is printed rather than asserted: this run only shows the screen.
		System.out.println(shownOnStart());
	}
}
