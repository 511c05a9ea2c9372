/*
 * Caches news items and the list of their sites in static fields, loading them from the content
 * provider or fetching pages through NewsParser. Items from a fetch are filtered by per-site
 * preferences before they reach the cache; the site list is built from the unfiltered fetch. A
 * first-page sync replaces the cache, stamps lastUpdate and copies the items back to the database
 * on a background thread, while getMore appends later pages.
 */
package com.raldebex.bordeaux.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.RssItem;
import com.raldebex.bordeaux.models.Source;
import com.raldebex.bordeaux.parsers.NewsParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpdateRss {
	private static List<RssItem> listRssItems;
	public static List<Source> listRssSource;
	public static Date lastUpdate;
	/**
	 * Milliseconds: 900000 ms is 15 minutes between syncs.
	 */
	private static int timeToUpdate = 900000;
	public static Boolean fromWidget = false;
	public static RssItem currentArticle;
	
	public static Integer currentPosition = 0;

	/**
	 * After a reset, needSynchronization returns true and getList reloads from the database.
	 */
	public static void init() {
		listRssItems = null;
		listRssSource = null;
		lastUpdate = null;
	}
	
	public static void setRssList(List<RssItem> newList) {
		listRssItems = newList;
	}
	
	/**
	 * Requires a loaded list. The whole list is sorted again, so appended pages merge into the
	 * overall order.
	 */
	public static void addToRssList(List<RssItem> newList){
		listRssItems.addAll(newList);
		Collections.sort(listRssItems);
	}
	
	public static List<RssItem> getRssList() {
		return listRssItems;
	}
	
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
	 * Unlike the poll cache, this never goes to the network; an empty database gives an empty
	 * list.
	 */
	public static List<RssItem> getList(Context context) throws Exception  {
		List<RssItem> list;
		if (listRssItems != null) {
			list = listRssItems;
		} else {
			getFromDatabase(context);
			if (listRssItems != null) {
				list = listRssItems;
			} else {
				list = null;
			}
		}
		return list;
	}
	
	public static void getFromDatabase(Context context) throws Exception{
		Log.i("Bordeaux Foot News", "Get Rss from DB");
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null);
		listRssItems = new ArrayList<RssItem>();
		try {
			while (cursor.moveToNext()) {
				// Column values are read as they are, so a SQL NULL ends up as a null field in the
				// RssItem.
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String link = cursor.getString(cursor.getColumnIndex("link"));
				String site = cursor.getString(cursor.getColumnIndex("site"));
				Long date = cursor.getLong(cursor.getColumnIndex("pubDate"));
				String image = cursor.getString(cursor.getColumnIndex("image"));
				Date pubDate = new Date(date);
				RssItem rssItem = new RssItem(title, description, pubDate, link, site, image);     	 
				listRssItems.add(rssItem);
			}
			Collections.sort(listRssItems);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Bordeaux Foot News", "Failed to get the Rss in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Catches only these two I/O exceptions and turns them into a localized message; other
	 * exceptions from NewsParser reach the caller unchanged. UnsupportedEncodingException is a
	 * subclass of IOException, so its catch must come first to compile.
	 */
	public static void synchronization(Context context) throws Exception{
		List<RssItem> listRssItemsTemp = null;
		try {
			listRssItemsTemp = NewsParser.getArticles(context, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Bordeaux Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Bordeaux Foot News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		// An empty fetch keeps the cached items and leaves lastUpdate unchanged, so the next check
		// still asks for a sync.
		if (listRssItemsTemp != null && listRssItemsTemp.size() > 0){
			lastUpdate = new Date();
			listRssItems = getActive(context, listRssItemsTemp);
			// Built from the unfiltered fetch, so the site list also includes sites that getActive
			// hid.
			listRssSource = checkListSource(listRssItemsTemp);
			//save the Rss in the database
			saveDatabase(context);
		}
    }
	
	/**
	 * Appends page number page without stamping lastUpdate or saving to the database.
	 */
	public static void getMore(Context context, int page) throws Exception{
		List<RssItem> listRssItemsTemp = null;
		try {
			listRssItemsTemp = NewsParser.getArticles(context, page);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Bordeaux Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Bordeaux Foot News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		if (listRssItemsTemp != null && listRssItemsTemp.size() > 0){
			addToRssList(getActive(context, listRssItemsTemp));
		}
	}
	
	/**
	 * Removes duplicate sites and keeps them in first-seen order: items from sites A, B, A give
	 * sources [A, B].
	 */
	private static List<Source> checkListSource(List<RssItem> listRssItems) {
		List<Source> listSource = new ArrayList<Source>();
		for(RssItem item : listRssItems) {
			boolean test = true;
			for (Source source : listSource) {
				if (item.getSite().equals(source.getSite())) {
					test = false;
					break;
				}
			}
			if (test) {
				listSource.add(new Source(item.getSite(), ""));
			}
		}
		return listSource;
	}
	
	private static List<RssItem> getActive(Context context, List<RssItem> listTemp) {
		List<RssItem> listRssItemActive = new ArrayList<RssItem>();
		SharedPreferences settings = context.getSharedPreferences("Bordeaux RaldeBexPrefsFile", Context.MODE_PRIVATE);
		for (RssItem item : listTemp) {
			// The preference key is the site name and the default is "1", so a new site is shown;
			// a stored "0" or any other value hides it.
			if ((settings.getString(item.getSite(), "1")).equals("1")) {
				listRssItemActive.add(item);
			}
		}
		return listRssItemActive;
	}
	
	public static void saveDatabase(final Context context) throws Exception{
		// The snapshot holds the already filtered list, so the database only keeps items from
		// enabled sites.
		final List<RssItem> list = new ArrayList<RssItem>(listRssItems);
		new Thread(new Runnable(){
		      public void run(){
		    	  Log.i("Bordeaux Foot News", "Save Rss in the DB");
		    	  try {
		    		  context.getContentResolver().delete(DataProvider.URI_RSS, null, null);
		    		  for (RssItem item : list) {
		    			  context.getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(item));	    				  
		    		  }
		    	  } catch (Exception e) {
		    		  e.printStackTrace();
		    		  Log.e("Bordeaux Foot News", "Failed to save the Rss in the database.");
		    	  }
		      }
		    }).start();
	}
}
