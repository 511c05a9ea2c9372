package com.raldebex.bordeaux;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.raldebex.bordeaux.activity.AccountsActivity;
import com.raldebex.bordeaux.activity.MainActivity;

import backend.Backend;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Set;

/**
 * What the tests share: the backend replacement, started afresh for each test class with "troll" as a
 * banished account, the app's context, an Activity as the screens pass, and a wait for the background saves.
 * No test ends before the threads that it started have: a save left running would write into the next test's
 * database.
 */
public class TestSupport {
	protected static Backend backend;
	private Set<Thread> liveBefore;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = new Backend("troll");
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void noteLiveThreads() {
		// This snapshot is taken before the test, so only threads started during it are awaited.
		liveBefore = Thread.getAllStackTraces().keySet();
	}

	/**
	 * Waits for the threads that the test started: the app's own (the launcher's worker, the services' saves)
	 * are unnamed, "Thread-N". The backend's and the framework's pools (AsyncTask, SharedPreferences) name
	 * theirs, and those never end. Once more after each wait, for the saves that the launcher's worker starts.
	 */
	@After
	public void awaitTheTestsThreads() throws InterruptedException {
		// A joined launcher worker may have started saves, so passes repeat until one joins
		// nothing.
		boolean waited = true;
		while (waited) {
			waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!liveBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
					thread.join();
					waited = true;
				}
			}
		}
	}

	/** Runs the calls with the backend down, then starts it again on fresh data. */
	public static void whileDown(ThrowingRunnable calls) throws Throwable {
		// The finally restarts the backend even when a call fails, so later tests find it up,
		// without the data added before.
		backend.stop();
		try {
			calls.run();
		} finally {
			startBackend();
		}
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Activity activity() {
		// A plain Activity records the activities started from it, which
		// shadowOf(...).getNextStartedActivity reads back.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Starts the app's launcher and returns what its screen shows once the worker is done. */
	public static String shownOnStart() throws InterruptedException {
		TextView text = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_text);
		// This waits up to 3000 × 10 ms, 30 seconds. idle runs the setText that the worker posts
		// to the main looper, and the text is set whole in one go.
		for (int i = 0; i < 3000 && text.length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text.getText().toString();
	}

	/** Signs in through the sign-in screen, as the user does. */
	public static void signIn(String account) {
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		((EditText) accounts.findViewById(R.id.account_name)).setText(account);
		accounts.findViewById(R.id.sign_in).performClick();
		// finish is called only by the button's listener, so this shows the click reached it.
		if (!accounts.isFinishing()) {
			throw new AssertionError("the sign-in screen stayed open");
		}
	}

	/** The call fails with the service's own localized message. */
	public static void assertFailsWith(int message, ThrowingRunnable call) {
		// Any Exception type passes; only the message must equal the localized string.
		Assert.assertEquals(app().getString(message), Assert.assertThrows(Exception.class, call).getMessage());
	}

	public static Date date(String text) {
		return new Date(text);
	}

	/** Waits until the services' save thread has left this many rows under the URI. */
	public static void awaitRows(Uri uri, int count) throws InterruptedException {
		// This waits up to 500 × 10 ms, 5 seconds. The cursor is closed each round.
		for (int i = 0; i < 500; i++) {
			try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
				if (cursor.getCount() == count) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the save thread left no " + count + " rows under " + uri);
	}
}
