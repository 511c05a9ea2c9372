package com.raldebex.bordeaux.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.activity.AccountsActivity;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Comment;
import com.raldebex.bordeaux.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePollComments {
	public static Map<String, List<Comment>> hm = new HashMap<String, List<Comment>>();
	public static String currentPollId;
	public static Date lastUpdate;
	public static int timeToUpdate = 1000; // 1000 Milliseconds

	/**
	 * Check if the synchronization of the Poll comments is needed.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean needSynchronization(Context context) {
		boolean result = false;
		Date now = new Date();

		// The first call always synchronizes because nothing has been fetched yet.
		if (lastUpdate == null) { // Premiere execution
			result = true;
		} else {
			// Update only if last update is greater than the value timeToUpdate
			if (now.getTime() > (lastUpdate.getTime() + timeToUpdate)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Create the list of comments from the different sources (hashmap, database, server)
	 * 
	 * @param context
	 * @param pollId
	 * @return
	 * @throws Exception
	 */
	public static List<Comment> getList(Context context, String pollId) throws Exception {

		currentPollId = pollId;
		List<Comment> listComments = null;

		// Lookup order is memory, then database, then server; the server is asked when memory
		// holds no list for the poll and the database holds no comments for it.
		if (hm.get(pollId) != null) { // List already in the HashMap
			listComments = hm.get(pollId);
		} else { // If need, get from database
			getFromDatabase(context, pollId);
			if (hm.get(pollId) != null && !hm.get(pollId).isEmpty()) {
				listComments = hm.get(pollId);
			} else { // If still not available, get from server
				// Still gives the empty list when the server sends no comments either.
				synchronization(context, pollId);
				if (hm.get(pollId) != null) {
					listComments = hm.get(pollId);
				}
			}
		}

		return listComments;
	}

	/**
	 * Get Poll Comments from the database
	 * 
	 * @param context
	 * @param pollId
	 * @throws Exception
	 */
	public static void getFromDatabase(Context context, String pollId) throws Exception {
		Log.i("Bordeaux Foot News", "Get Poll Comments from DB");
		currentPollId = pollId;

		String id, idPoll, user, message, link;
		Long d;
		Date date;

		try {
			Uri mPollCommentsUri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);

			Cursor cPollComments = context.getContentResolver().query(mPollCommentsUri,
					DataProvider.projection_pollcomment, null, null, null);

			// The empty list is stored before reading, so the poll has an entry even when the
			// database has no rows; getList then asks the server.
			hm.put(pollId, new ArrayList<Comment>());

			try {
				while (cPollComments.moveToNext()) {

					id = null;
					if (cPollComments.getString(cPollComments.getColumnIndex("id")) != null) {
						id = cPollComments.getString(cPollComments.getColumnIndex("id"));
					}
					idPoll = null;
					if (cPollComments.getString(cPollComments.getColumnIndex("idPoll")) != null) {
						idPoll = cPollComments.getString(cPollComments.getColumnIndex("idPoll"));
					}
					user = null;
					if (cPollComments.getString(cPollComments.getColumnIndex("user")) != null) {
						user = cPollComments.getString(cPollComments.getColumnIndex("user"));
					}
					message = null;
					if (cPollComments.getString(cPollComments.getColumnIndex("message")) != null) {
						message = cPollComments.getString(cPollComments.getColumnIndex("message"));
					}

					// A null date column reads as 0, which gives the epoch date rather than null.
					d = cPollComments.getLong(cPollComments.getColumnIndex("date"));
					date = new Date(d);

					link = null;
					if (cPollComments.getString(cPollComments.getColumnIndex("link")) != null) {
						link = cPollComments.getString(cPollComments.getColumnIndex("link"));
					}
					
					Comment comment = new Comment(id, idPoll, user, message, date, link);
					// Each comment keeps the poll id read from its row, which may differ from the
					// pollId key if the provider returns other rows.
					hm.get(pollId).add(comment);
				}

				// Sorting relies on Comment's natural order; the server paths sort the same way,
				// so all cached lists follow one order.
				Collections.sort(hm.get(pollId));

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Bordeaux Foot News", "Failed to get the Poll comments in the database.");
				throw new Exception(
						context.getResources().getString(R.string.error_get_poll_comments_database));
			} finally {
				// The cursor is closed on every path, including when a row fails to read.
				cPollComments.close();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Bordeaux Foot News", "Failed to get the Poll comments in the database.");
			throw new Exception(
					context.getResources().getString(R.string.error_get_poll_comments_database));
		}
	}

	/**
	 * Save Poll Comments in the database
	 * 
	 * @param context
	 * @param pollId
	 * @throws Exception
	 */
	public static void saveDatabase(final Context context, final String pollId) throws Exception {
		// The list is copied now, so a later morePollComments or synchronization can't change it
		// while the thread saves it.
		final List<Comment> comments = new ArrayList<Comment>(hm.get(pollId));

		Thread t = new Thread(new Runnable() {
			public void run() {

				Log.i("Bordeaux Foot News", "Save Poll Comments in the DB");
				try {
					Uri mPollCommentsUri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
					// All stored comments of the poll are deleted first, then the whole cached
					// list is inserted again, so the table mirrors the map for this poll.
					context.getContentResolver().delete(mPollCommentsUri, null, null);

					for (Comment comment : comments) {
						context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT,
								DataProvider.addPollComment(comment));
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Bordeaux Foot News", "Failed to save the Poll comment in the database.");
				}
			}
		});
		t.start();

	}

	/**
	 * Build the comments of a poll from the "comment" nodes of the server answer.
	 */
	private static ArrayList<Comment> parseData(NodeList nList, String pollId) {
		String id, user, message;
		Date date;
		String link;
		Element eID, eUser, eMessage, eDate, eLink;

		ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();

		for (int i = 0; i < nList.getLength(); i++) {
			Element entry = (Element) nList.item(i);

			eID = (Element) entry.getElementsByTagName("id").item(0);
			eUser = (Element) entry.getElementsByTagName("user").item(0);
			eMessage = (Element) entry.getElementsByTagName("message").item(0);
			eDate = (Element) entry.getElementsByTagName("date").item(0);
			eLink = null;
			// getElementsByTagName returns an empty list rather than null, so eLink ends up null
			// through item(0) when there is no link tag.
			if (entry.getElementsByTagName("link") != null) {
				eLink = (Element) entry.getElementsByTagName("link").item(0);
			}

			// id, user and message are required: a comment missing one of these tags, or with an
			// empty id, throws and aborts the whole parse. An empty user or message gives "".
			id = eID.getFirstChild().getNodeValue();
			user = eUser.getFirstChild() != null ? eUser.getFirstChild().getNodeValue() : "";
			// Text split into several child nodes, for example around an entity or CDATA section,
			// is joined back into one string.
			if (eUser.getChildNodes().getLength() > 1) {
				Node temp = eUser.getFirstChild();
				temp = temp.getNextSibling();
				while (temp != null) {
					user = user + temp.getNodeValue();
					temp = temp.getNextSibling();
				}
			}
			message = eMessage.getFirstChild() != null ? eMessage.getFirstChild().getNodeValue() : "";
			if (eMessage.getChildNodes().getLength() > 1) {
				Node temp = eMessage.getFirstChild();
				temp = temp.getNextSibling();
				while (temp != null) {
					message = message + temp.getNodeValue();
					temp = temp.getNextSibling();
				}
			}

			date = null;
			if (eDate != null) {
				if ((eDate.getFirstChild() != null)
						&& (!eDate.getFirstChild().getNodeValue().equals(""))) {
					// The date text is parsed by the deprecated Date(String) constructor; an empty
					// or missing date gives a null date.
					date = new Date(eDate.getFirstChild().getNodeValue());
				}
			}

			link = null;
			if (eLink != null) {
				if (eLink.getFirstChild() != null) {
					link = eLink.getFirstChild().getNodeValue();
					if (eLink.getChildNodes().getLength() > 1) {
						Node temp = eLink.getFirstChild();
						temp = temp.getNextSibling();
						while (temp != null) {
							link = link + temp.getNodeValue();
							temp = temp.getNextSibling();
						}
					}
				}
			}

			Comment comment = new Comment(id, pollId, user, message, date, link);

			listCommentsTemp.add(comment);

		}

		return listCommentsTemp;
	}

	/**
	 * Synchronize Poll comments from the server
	 * 
	 * @param context
	 * @param pollId
	 * @throws Exception
	 */
	public static void synchronization(Context context, String pollId) throws Exception {
		Log.i("Bordeaux Foot News", "Synchronization of the Poll Comments");

		// The same poll id is passed to parseData and used as the map key, so every parsed comment
		// carries this poll id whatever the server sends.
		currentPollId = pollId;

		try {
			URL url = new URL("https://polls-api.example/secure/getPollComments?api_version=2&"
					+ "club=fcgb&language="
					+ Util.getLanguage(context)
					+ "&pollId="
					+ pollId);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("Bordeaux Foot News", "Failed to Synchronize the Poll comments");
				throw new Exception(context.getResources().getString(
						R.string.error_synchronize_poll_comments));
			} else {

				ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();

				InputStream is = conn.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.parse(is);
				Element element = document.getDocumentElement();
				NodeList nList = element.getElementsByTagName("comment");
				if (nList != null && nList.getLength() > 0) {
					listCommentsTemp = parseData(nList, pollId);
				}

				// An empty or comment-less answer leaves the map, the database and lastUpdate
				// untouched, so a poll whose server list is empty keeps its previous cached
				// comments.
				if (listCommentsTemp != null && listCommentsTemp.size() > 0) {
					lastUpdate = new Date();
					ArrayList<Comment> temp = new ArrayList<Comment>();

					temp.addAll(listCommentsTemp);

					Collections.sort(temp);

					// The sorted copy replaces the cached list, so comments previously loaded
					// through morePollComments are dropped.
					hm.put(pollId, temp);
					// The database write runs on its own thread, on a copy of this list.
					saveDatabase(context, pollId);
				}

			}
		} catch (Exception e) {
			Log.e("Bordeaux Foot News", "Failed to Synchronize the Poll comments");
			throw new Exception(
					context.getResources().getString(R.string.error_synchronize_poll_comments));
		}

	}

	/**
	 * Get more Poll comments from the server and add them to the list
	 * 
	 * @param context
	 * @param pollId
	 * @param min
	 * @throws Exception
	 */
	public static void morePollComments(Context context, String pollId, int min) throws Exception {
		Log.i("Bordeaux Foot News", "More Poll Comments");
		currentPollId = pollId;

		try {
			URL url = new URL("https://polls-api.example/secure/getPollComments?api_version=2&"
					+ "club=fcgb&language="
					+ Util.getLanguage(context)
					+ "&pollId=" + pollId + "&min=" + min);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("Bordeaux Foot News", "Failed to add more poll comments");
				throw new Exception(context.getResources().getString(
						R.string.error_add_more_poll_comments));
			} else {

				ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();

				InputStream is = conn.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.parse(is);
				Element element = document.getDocumentElement();
				NodeList nList = element.getElementsByTagName("comment");
				if (nList != null && nList.getLength() > 0) {
					listCommentsTemp = parseData(nList, pollId);
				}

				if (listCommentsTemp != null && listCommentsTemp.size() > 0) {
					lastUpdate = new Date();
					List<Comment> temp;

					// An existing non-empty list is appended to in place, so the same list object
					// already returned by getList grows as well.
					if (hm.get(pollId) == null || hm.get(pollId).isEmpty()) {
						temp = new ArrayList<Comment>();
					} else {
						temp = hm.get(pollId);
					}

					// No duplicate check is made: comments the server returns again are added a
					// second time.
					temp.addAll(listCommentsTemp);

					Collections.sort(temp);

					hm.put(pollId, temp);

					saveDatabase(context, pollId);
				}

			}
		} catch (Exception e) {
			Log.e("Bordeaux Foot News", "Failed to add more poll comments");
			throw new Exception(
					context.getResources().getString(R.string.error_add_more_poll_comments));
		}

	}

	/**
	 * Add a Poll comment to the server.
	 * 
	 * @param context
	 * @param pollId
	 * @param message
	 * @param link
	 * @param device
	 * @return a String that says if the function succeed.
	 */
	public static String addPollComment(Context context, String pollId, String message,
			String link, String device) {

		String result;
		String addUrl;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			List<NameValuePair> params = new ArrayList<>();
			// Null values are sent as empty parameters so the query always carries every key.
			if (pollId != null) {
				params.add(new BasicNameValuePair("pollId", pollId));
			} else {
				params.add(new BasicNameValuePair("pollId", ""));
			}
			if (message != null) {
				params.add(new BasicNameValuePair("message", message));
			} else {
				params.add(new BasicNameValuePair("message", ""));
			}
			if (link != null) {
				params.add(new BasicNameValuePair("link", link));
			} else {
				params.add(new BasicNameValuePair("link", ""));
			}
			if (device != null) {
				params.add(new BasicNameValuePair("device", device));
			} else {
				params.add(new BasicNameValuePair("device", ""));
			}
			params.add(new BasicNameValuePair("club", "fcgb"));
			params.add(new BasicNameValuePair("language", Util.getLanguage(context))); // Language preference

			addUrl = "https://polls-api.example/secure/addPollComment?"
					+ URLEncodedUtils.format(params, "UTF-8");

			HttpGet httpGet = new HttpGet(addUrl);
			// The session cookie identifies the user; without it the server answers "not logged
			// in".
			httpGet.setHeader("Cookie", Util.getCookie(context));
			HttpResponse response = client.execute(httpGet);

			BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			String res;

			if (stream != null) {
				res = stream.readLine();
				// Only the first line of the answer is checked, and "banish" is tested before the
				// login checks, so a text containing both is reported as a ban.
				if (res.contains("banish")) {
					result = context.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					// The accounts screen is opened from here, so the given context must be able
					// to start an activity.
					final Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					// "unknown" tells the caller that a login was requested; an empty string means
					// success.
					result = "unknown";
				} else if (res.contains("failed")) {
					result = context.getResources().getString(R.string.error_save);
				} else {
					result = "";
				}
			} else {
				result = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = context.getResources().getString(R.string.error_save);
		}
		return result;
	}

	/**
	 * Add a Poll comment abuse to the server.
	 * 
	 * @param context
	 * @param pollCommentId
	 * @return a String that says if the function succeed.
	 */
	public static String addAbuse(Context context, String pollCommentId) {

		String result;
		String addUrl;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if (pollCommentId != null) {
				params.add(new BasicNameValuePair("pollCommentId", pollCommentId));
			} else {
				params.add(new BasicNameValuePair("pollCommentId", ""));
			}
			params.add(new BasicNameValuePair("club", "fcgb"));
			params.add(new BasicNameValuePair("language", Util.getLanguage(context))); // Language preference

			addUrl = "https://polls-api.example/secure/addAbusePollComment?"
					+ URLEncodedUtils.format(params, "UTF-8");

			HttpGet httpGet = new HttpGet(addUrl);
			httpGet.setHeader("Cookie", Util.getCookie(context));
			HttpResponse response = client.execute(httpGet);

			BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			String res;

			if (stream != null) {
				res = stream.readLine();
				// Same answer handling as addPollComment: ban first, then login, then generic
				// failure.
				if (res.contains("banish")) {
					result = context.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					final Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					result = "unknown";
				} else if (res.contains("failed")) {
					result = context.getResources().getString(R.string.error_save);
				} else {
					result = "";
				}
			} else {
				result = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = context.getResources().getString(R.string.error_save);
		}
		return result;
	}
}
