/*
 * Fills the launcher's single text view from the four update services on one background thread.
 * Each service is synchronized only when it says it is due, then read through its list getters.
 * The lines collect in one StringBuilder that only the worker writes. Each part has its own try,
 * so a failing part adds its message and the later parts still run.
 */
package com.raldebex.bordeaux.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.models.Community;
import com.raldebex.bordeaux.models.Match;
import com.raldebex.bordeaux.models.Poll;
import com.raldebex.bordeaux.models.RssItem;
import com.raldebex.bordeaux.service.UpdateCommunity;
import com.raldebex.bordeaux.service.UpdateMatch;
import com.raldebex.bordeaux.service.UpdatePolls;
import com.raldebex.bordeaux.service.UpdateRss;

import java.text.DateFormat;

/**
 * The launcher: one worker thread brings the news, the calendar, the community board and the polls
 * up to date, then shows them one line an item. A part that fails shows the service's own message.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final TextView text = (TextView) findViewById(R.id.main_text);
		// Network and database work stay off the UI thread; the thread is unnamed, which is how
		// the tests' After hook finds and joins it.
		new Thread(new Runnable() {
			public void run() {
				final StringBuilder lines = new StringBuilder();
				// Used only for fixture dates: MEDIUM date and SHORT time in the default locale.
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
				try {
					// The list is read even when no synchronization ran, so the service's current
					// data is shown either way.
					if (UpdateRss.needSynchronization(MainActivity.this)) {
						UpdateRss.synchronization(MainActivity.this);
					}
					for (RssItem item : UpdateRss.getList(MainActivity.this)) {
						lines.append(item.getTitle()).append(" (").append(item.getSite()).append(")\n");
					}
				} catch (Exception e) {
					show(lines, e);
				}
				// Results and fixtures share one try: if results fail, fixtures are skipped too,
				// while lines already appended stay on screen.
				try {
					if (UpdateMatch.needSynchronization(MainActivity.this)) {
						UpdateMatch.synchronization(MainActivity.this);
					}
					for (Match match : UpdateMatch.getListResults(MainActivity.this)) {
						lines.append(match.getClubDomicile()).append(" ").append(match.getNbButClubDomicile()).append(" - ")
								.append(match.getNbButClubExterieur()).append(" ").append(match.getClubExterieur()).append("\n");
					}
					for (Match match : UpdateMatch.getListFixtures(MainActivity.this)) {
						lines.append(match.getClubDomicile()).append(" - ").append(match.getClubExterieur()).append(", ")
								.append(format.format(match.getDate())).append("\n");
					}
				} catch (Exception e) {
					show(lines, e);
				}
				try {
					if (UpdateCommunity.needSynchronization(MainActivity.this)) {
						UpdateCommunity.synchronization(MainActivity.this);
					}
					for (Community community : UpdateCommunity.getList(MainActivity.this)) {
						lines.append(community.getUser()).append(": ").append(community.getMessage()).append("\n");
					}
				} catch (Exception e) {
					show(lines, e);
				}
				try {
					if (UpdatePolls.needSynchronization(MainActivity.this)) {
						UpdatePolls.synchronization(MainActivity.this);
					}
					for (Poll poll : UpdatePolls.getList(MainActivity.this)) {
						lines.append(poll.getTitle()).append(" (").append(poll.getILikeNum()).append(" / ")
								.append(poll.getIDislikeNum()).append(" / ").append(poll.getIDontcareNum()).append(")\n");
					}
				} catch (Exception e) {
					show(lines, e);
				}
				// The view is set once, on the UI thread, so the screen stays empty until all four
				// parts are done; the tests poll for non-empty text.
				runOnUiThread(new Runnable() {
					public void run() {
						text.setText(lines);
					}
				});
			}
		}).start();
	}

	/**
	 * The exception's message goes to the log and becomes one screen line, which the tests compare
	 * with the services' localized error strings.
	 */
	private static void show(StringBuilder lines, Exception e) {
		Log.e("Bordeaux Foot News", e.getMessage());
		lines.append(e.getMessage()).append("\n");
	}
}
