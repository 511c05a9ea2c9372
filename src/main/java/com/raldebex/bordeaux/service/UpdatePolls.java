/*
 * Keeps an in-memory list of polls in static fields and fills it from three places in turn: memory
 * first, then the local content provider, then the backend over HTTPS. Server responses are XML;
 * parseData turns each poll element into a Poll, and synchronization replaces the cached list,
 * stamps lastUpdate and copies the list back to the database on a background thread. morePolls
 * appends a further page to the same list, so the list must already be loaded. The addPoll,
 * addVote and addAbuse methods send the session cookie and turn the first line of the server reply
 * into a user-facing message, where an empty string means success.
 */
package com.raldebex.bordeaux.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.activity.AccountsActivity;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Poll;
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
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePolls {
	/**
	 * Shared cache read and replaced by every loading method; null means nothing has been loaded
	 * yet in this process.
	 */
	public static List<Poll> listPoll;
	/**
	 * Set only when a network sync returns at least one poll, so it stays null until then.
	 */
	public static Date lastUpdate;
	
	/**
	 * Milliseconds, so a sync is considered stale after 10 seconds.
	 */
	public static int timeToUpdate = 10000;
	
	/**
	 * True if no sync has succeeded yet, or if more than timeToUpdate ms have passed; for example,
	 * with a last update at t=1000 it returns true from t=11001 onwards.
	 */
	public static boolean needSynchronization(Context context){
		Date date = new Date();
		if (lastUpdate == null){
			return true;
		}
		if (date.getTime() > (lastUpdate.getTime() + timeToUpdate)){
			return true;
		}
		return false;
	}
	
	/**
	 * Falls through memory, then the database, then the network; an empty database result also
	 * triggers a sync. Exceptions from the database or the sync reach the caller. When the sync
	 * finds nothing, listPoll is still the empty list left by getFromDatabase, so the caller gets
	 * an empty list.
	 */
	public static List<Poll> getList(Context context) throws Exception {
		List<Poll> list;
		if (listPoll != null) {
			list = listPoll;
		} else {
			getFromDatabase(context);
			if (listPoll != null && !listPoll.isEmpty()) {
				list = listPoll;
			} else {
				synchronization(context);
				if (listPoll != null) {
					list = listPoll;
				} else {
					list = null;
				}
			}
		}
		return list;
	}
	
	public static void getFromDatabase(Context context) throws Exception{
		Log.i("Bordeaux Foot News", "Get Poll from DB");
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_POLL, DataProvider.projection_poll, null, null, null);
		// The cache is replaced before reading, so if a row fails part-way, listPoll keeps the
		// rows read so far.
		listPoll = new ArrayList<Poll>();
		try {
			while (cursor.moveToNext()) {
				String id = null;
				// getString returning null marks a SQL NULL column, which is kept as null in the
				// Poll instead of being turned into 0.
				if (cursor.getString(cursor.getColumnIndex("id")) != null){
					id = cursor.getString(cursor.getColumnIndex("id"));
				}
				String user = null;
				if (cursor.getString(cursor.getColumnIndex("user")) != null){
					user = cursor.getString(cursor.getColumnIndex("user"));
				}
				String title = null;
				if (cursor.getString(cursor.getColumnIndex("title")) != null){
					title = cursor.getString(cursor.getColumnIndex("title"));
				}
				Date date = null;
				Long dateValue = cursor.getLong(cursor.getColumnIndex("date"));
				date = new Date(dateValue);
				Date lastComment = null;
				if (cursor.getString(cursor.getColumnIndex("lastComment")) != null){
					Long lastCommentValue = cursor.getLong(cursor.getColumnIndex("lastComment"));
					lastComment = new Date(lastCommentValue);
				}
				Integer iLikeNum = null;
				if (cursor.getString(cursor.getColumnIndex("iLikeNum")) != null){
					iLikeNum = cursor.getInt(cursor.getColumnIndex("iLikeNum"));
				}
				Integer iDislikeNum = null;
				if (cursor.getString(cursor.getColumnIndex("iDislikeNum")) != null){
					iDislikeNum = cursor.getInt(cursor.getColumnIndex("iDislikeNum"));
				}
				Integer iDontcareNum = null;
				if (cursor.getString(cursor.getColumnIndex("iDontcareNum")) != null){
					iDontcareNum = cursor.getInt(cursor.getColumnIndex("iDontcareNum"));
				}
				Integer nbComments = null;
				if (cursor.getString(cursor.getColumnIndex("nbComments")) != null){
					nbComments = cursor.getInt(cursor.getColumnIndex("nbComments"));
				}
				Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);     	 
				listPoll.add(poll);
			}
			// Sorted with Poll's natural ordering so the database path gives the same order as a
			// network sync.
			Collections.sort(listPoll);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Bordeaux Foot News", "Failed to get the Poll in the database.");
			// The original cause is only printed; the caller sees a localized message.
			throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
		} finally {
			// Runs on success and on failure, so the cursor is closed even when the rethrow
			// happens.
			cursor.close();
		}
	}
	
	/**
	 * Requires listPoll to be non-null. Returns at once; errors in the background write are only
	 * logged, so the caller never learns whether the save worked.
	 */
	public static void saveDatabase(final Context context) throws Exception{
		// The thread iterates over this snapshot, so later changes to listPoll, for example a
		// morePolls append, do not touch the list being written.
		final List<Poll> list = new ArrayList<Poll>(listPoll);
		new Thread(new Runnable(){
		      public void run(){
		    	  Log.i("Bordeaux Foot News", "Save Poll in the DB");
		    	  try {
		    		  // The table is emptied first and then refilled one insert at a time, so the
		    		  // stored copy mirrors the list exactly; an error part-way leaves only the
		    		  // rows inserted so far.
		    		  context.getContentResolver().delete(DataProvider.URI_POLL, null, null);
		    		  for (Poll item : list) {
		    			  context.getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(item));	    				  
		    		  }
		    	  } catch (Exception e) {
		    		  e.printStackTrace();
		    		  Log.e("Bordeaux Foot News", "Failed to save the Poll in the database.");
		    	  }
		      }
		    }).start();
	}
	
	/**
	 * Throws on a missing id or count element, or on non-numeric counts; synchronization and
	 * morePolls catch this and report a generic sync error.
	 */
	private static ArrayList<Poll> parseData(NodeList nodeList) {
		ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element current = (Element) nodeList.item(i);
			Element idE = (Element) (current.getElementsByTagName("id")).item(0);
			Element userE = (Element) (current.getElementsByTagName("user")).item(0);
			Element titleE = (Element) (current.getElementsByTagName("title")).item(0);
			Element dateE = (Element) (current.getElementsByTagName("date")).item(0);
			Element lastCommentE = (Element) (current.getElementsByTagName("lastComment")).item(0);
			Element iLikeNumE = (Element) (current.getElementsByTagName("iLikeNum")).item(0);
			Element iDislikeNumE = (Element) (current.getElementsByTagName("iDislikeNum")).item(0);
			Element iDontcareNumE = (Element) (current.getElementsByTagName("iDontcareNum")).item(0);
			Element nbCommentsE = (Element) (current.getElementsByTagName("nbComments")).item(0);
			// id has no fallback: an empty or missing id element raises a NullPointerException
			// here.
			String id = idE.getFirstChild().getNodeValue();
			String user = userE.getFirstChild() != null ? userE.getFirstChild().getNodeValue() : "";
			// The parser may split an element's text into several nodes, so every sibling is
			// appended; a user text split into "ab" and "c" gives "abc".
			if (userE.getChildNodes().getLength() > 1) {
				Node child = userE.getFirstChild();
				child = child.getNextSibling();
				while (child != null) {
					user = user + child.getNodeValue();
					child = child.getNextSibling();
				}
			}
			String title = titleE.getFirstChild() != null ? titleE.getFirstChild().getNodeValue() : "";
			if (titleE.getChildNodes().getLength() > 1) {
				Node child = titleE.getFirstChild();
				child = child.getNextSibling();
				while (child != null) {
					title = title + child.getNodeValue();
					child = child.getNextSibling();
				}
			}
			// Missing or empty date elements leave null, while non-empty text goes through Date's
			// string-parsing constructor, which throws if it cannot read the text.
			Date date = null; 
			if (dateE != null && dateE.getFirstChild() != null 
					&& !dateE.getFirstChild().getNodeValue().equals("")) {
				date = new Date(dateE.getFirstChild().getNodeValue());
			}
			Date lastComment = null;
			if (lastCommentE != null && lastCommentE.getFirstChild() != null 
					&& !lastCommentE.getFirstChild().getNodeValue().equals("")) {
				lastComment = new Date(lastCommentE.getFirstChild().getNodeValue());
			}
			// The count elements are required and must hold plain integers.
			int iLikeNum = Integer.valueOf(iLikeNumE.getFirstChild().getNodeValue());
			int iDislikeNum = Integer.valueOf(iDislikeNumE.getFirstChild().getNodeValue());
			int iDontcareNum = Integer.valueOf(iDontcareNumE.getFirstChild().getNodeValue());
			int nbComments = Integer.valueOf(nbCommentsE.getFirstChild().getNodeValue());
			
			Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);     	 
			listPollsTemp.add(poll);
		}
		return listPollsTemp;
	}
	
	/**
	 * Any failure, including the non-200 check thrown inside the try, is caught below and rethrown
	 * with the same localized message.
	 */
	public static void synchronization(Context context) throws Exception{
		Log.i("Bordeaux Foot News", "Synchronization of the Polls");
		try {
			// The language parameter comes from Util.getLanguage, so the server returns polls for
			// the user's language.
			URL url = new URL("https://app-backend.example/secure/getPolls?api_version=2&club=fcgb&language=" + Util.getLanguage(context));
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("Bordeaux Foot News", "Failed to Synchronize the Polls");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
			}
			ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();	      
			InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(is);
			// Collects poll elements at any depth under the document root.
			NodeList nodeList = document.getDocumentElement().getElementsByTagName("poll");
			if (nodeList.getLength() > 0) {
				listPollsTemp = parseData(nodeList);
			}
			// An empty result leaves listPoll and lastUpdate untouched, so needSynchronization
			// keeps returning true and old data stays visible.
			if (listPollsTemp != null && listPollsTemp.size() > 0){
				lastUpdate = new Date();
				listPoll = new ArrayList<Poll>();
				listPoll.addAll(listPollsTemp);
				// The list is rebuilt from the parsed batch and sorted before it is saved, so the
				// database keeps the same order.
				Collections.sort(listPoll);
				//save the Poll in the database
				saveDatabase(context);
			}
		} catch (Exception e) {
			Log.e("Bordeaux Foot News", "Failed to Synchronize the Polls");
			e.printStackTrace();
			throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
		} 
	}
	
	/**
	 * min is sent to the server to ask for the next page. Requires listPoll to be non-null. Unlike
	 * synchronization, it neither stamps lastUpdate nor saves to the database.
	 */
	public static void morePolls(Context context, int min) throws Exception{
		Log.i("Bordeaux Foot News", "MorePolls");
		try {
			URL url = new URL("https://app-backend.example/secure/getPolls?api_version=2&club=fcgb&language=" 
								+ Util.getLanguage(context) + "&min=" + min);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("Bordeaux Foot News", "Failed to add more Polls");
				throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
			}
			ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();	      
			InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(is);
			NodeList nodeList = document.getDocumentElement().getElementsByTagName("poll");
			if (nodeList.getLength() > 0) {
				listPollsTemp = parseData(nodeList);
			}
			if (listPollsTemp != null && listPollsTemp.size() > 0){
				// Only the new batch is sorted and then appended, so the list reads as the
				// existing polls followed by the new page in its own order.
				Collections.sort(listPollsTemp);
				listPoll.addAll(listPollsTemp);
			}
		} catch (Exception e) {
			Log.e("Bordeaux Foot News", "Failed to add more Polls");
			// The cause is dropped without being printed; only the localized message reaches the
			// caller.
			throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
		}
	}
	
	/**
	 * Returns "" on success, "unknown" after opening the accounts screen, or a localized error
	 * message. Null arguments are sent as empty parameters.
	 */
	public static String addPoll(Context context, String title, String device) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            String paramString;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            if (title != null) {
            	params.add(new BasicNameValuePair("title", title));
            } else {
            	params.add(new BasicNameValuePair("title", ""));
            }
            if (device != null) {
            	params.add(new BasicNameValuePair("device", device));
            } else {
            	params.add(new BasicNameValuePair("device", ""));
            }
            params.add(new BasicNameValuePair("club", "fcgb"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            // Values are URL-encoded as UTF-8, so titles containing spaces or accented letters
            // reach the server intact.
            paramString = URLEncodedUtils.format(params, "UTF-8");
            
            String addUrl = "https://app-backend.example/secure/addPoll?" + paramString;
            HttpGet httpGet = new HttpGet(addUrl);
            // The session cookie from Util.getCookie identifies the user to the secure endpoint.
            httpGet.setHeader("Cookie", Util.getCookie(context));
            
            HttpResponse response = httpClient.execute(httpGet);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            if (in != null) {
            	// Only the first line of the reply is checked, by substring and in this order: a
            	// reply containing both "banish" and "failed" is reported as banishment.
            	String res = in.readLine();
            	if (res.contains("banish")) {
            		return context.getResources().getString(R.string.error_banish);
            	} else if (res.contains("user unknown") || res.contains("not logged in")) {
                	// A missing session sends the user to the accounts screen, and the "unknown"
                	// marker lets the caller tell this case apart from an error message.
                	Intent intent = new Intent(context,  AccountsActivity.class);
    				context.startActivity(intent);
    				return "unknown";
            	} else if (res.contains("failed")) {
            		return context.getResources().getString(R.string.error_save);
            	} else {
            		return "";
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Network errors and a reply body with no lines both end here and are reported as a
            // save error.
            return context.getResources().getString(R.string.error_save);
        }
		return "";
    }
	
	/**
	 * Uses the same request and reply handling as addPoll, sending the poll id and the score as
	 * text; a null score is sent as an empty parameter.
	 */
	public static String addVote(Context context, String pollId, Integer score) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            String paramString;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            
            if (pollId != null) {
            	params.add(new BasicNameValuePair("pollId", pollId));
            } else {
            	params.add(new BasicNameValuePair("pollId", ""));
            }
            if (score != null) {
            	params.add(new BasicNameValuePair("score", score.toString()));
            } else {
            	params.add(new BasicNameValuePair("score", ""));
            }
            params.add(new BasicNameValuePair("club", "fcgb"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            paramString = URLEncodedUtils.format(params, "UTF-8");
            
            String addUrl = "https://app-backend.example/secure/addVote?" + paramString;
            HttpGet httpGet = new HttpGet(addUrl);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            
            HttpResponse response = httpClient.execute(httpGet);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            if (in != null) {
            	String res = in.readLine();
            	if (res.contains("banish")) {
            		return context.getResources().getString(R.string.error_banish);
            	} else if (res.contains("user unknown") || res.contains("not logged in")) {
                	Intent intent = new Intent(context,  AccountsActivity.class);
    				context.startActivity(intent);
    				return "unknown";
            	} else if (res.contains("failed")) {
            		return context.getResources().getString(R.string.error_save);
            	} else {
            		return "";
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
		return "";
    }
	
	/**
	 * Reports a poll to the server's abuse endpoint; the reply is handled as in addPoll, with ""
	 * meaning the report was accepted.
	 */
	public static String addAbuse(Context context, String pollId) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            String paramString;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            
            if (pollId != null) {
            	params.add(new BasicNameValuePair("pollId", pollId));
            } else {
            	params.add(new BasicNameValuePair("pollId", ""));
            }
            params.add(new BasicNameValuePair("club", "fcgb"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            paramString = URLEncodedUtils.format(params, "UTF-8");
            
            String addUrl = "https://app-backend.example/secure/addAbusePoll?" + paramString;
            HttpGet httpGet = new HttpGet(addUrl);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            
            HttpResponse response = httpClient.execute(httpGet);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            if (in != null) {
            	String res = in.readLine();
            	if (res.contains("banish")) {
            		return context.getResources().getString(R.string.error_banish);
            	} else if (res.contains("user unknown") || res.contains("not logged in")) {
                	Intent intent = new Intent(context,  AccountsActivity.class);
    				context.startActivity(intent);
    				return "unknown";
            	} else if (res.contains("failed")) {
            		return context.getResources().getString(R.string.error_save);
            	} else {
            		return "";
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
		return "";
    }
}
