package com.raldebex.bordeaux;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** What the service tests share: the app's context, an Activity as the screens pass, and a wait for the background saves. */
public class TestSupport {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static Date date(String text) {
		return new Date(text);
	}

	/** Waits until the services' save thread has left this many rows under the URI. */
	public static void awaitRows(Uri uri, int count) throws InterruptedException {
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
