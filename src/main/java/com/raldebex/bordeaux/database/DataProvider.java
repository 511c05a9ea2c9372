/*
 * Backs the services' storage with one SQLite database of six tables, reached through content URIs
 * whose first path segment is the table name. query, insert, update and delete all go through the
 * helper made in onCreate and pass that table straight to SQLite. where and whereArgs add a key
 * filter when the URI has a second segment. The static add methods turn each model into
 * ContentValues keyed by column name.
 */
package com.raldebex.bordeaux.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.bordeaux.models.Comment;
import com.raldebex.bordeaux.models.Community;
import com.raldebex.bordeaux.models.Match;
import com.raldebex.bordeaux.models.Poll;
import com.raldebex.bordeaux.models.RssItem;

import java.util.Date;

/**
 * Stores what the services fetch, one SQLite table a URI. URI_INCIDENT/<ref> and
 * URI_POLLCOMMENT/<pollId> select the rows of one match or one poll. Dates are kept as
 * milliseconds.
 */
public class DataProvider extends ContentProvider {
	/**
	 * The content resolver routes the URIs below by this authority.
	 */
	public static final String AUTHORITY = "com.raldebex.bordeaux.database.DataProvider";

	public static final Uri URI_RSS = Uri.parse("content://" + AUTHORITY + "/rss");
	public static final Uri URI_COMMUNITY = Uri.parse("content://" + AUTHORITY + "/community");
	public static final Uri URI_MATCH = Uri.parse("content://" + AUTHORITY + "/matches");
	public static final Uri URI_INCIDENT = Uri.parse("content://" + AUTHORITY + "/incidents");
	public static final Uri URI_POLL = Uri.parse("content://" + AUTHORITY + "/polls");
	public static final Uri URI_POLLCOMMENT = Uri.parse("content://" + AUTHORITY + "/pollcomments");

	/**
	 * Column lists in table order, usable as a query projection; none of them includes _id.
	 */
	public static final String[] projection_rss = {"title", "description", "link", "site", "pubDate", "image"};
	public static final String[] projection_community = {"id", "user", "message", "link", "date"};
	public static final String[] projection_match = {"ref", "journee", "date", "clubDomicile", "clubExterieur",
			"nbButClubDomicile", "nbButClubExterieur", "dateMatchReporte", "tv", "competition"};
	public static final String[] projection_incident = {"matchRef", "type", "info", "player", "playerOut", "minute", "team"};
	public static final String[] projection_poll = {"id", "user", "title", "date", "lastComment",
			"iLikeNum", "iDislikeNum", "iDontcareNum", "nbComments"};
	public static final String[] projection_pollcomment = {"id", "idPoll", "user", "message", "date", "link"};

	private static final String DATABASE_NAME = "bordeaux.db";
	/**
	 * Raising it calls onUpgrade, which leaves the tables as they were.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Set in onCreate; the database itself is opened, and its tables created, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	private SQLiteOpenHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every table gets its own autoincrement _id; service keys such as id, ref, matchRef
			// and idPoll are plain columns without a unique constraint, and dates are INTEGER
			// milliseconds.
			db.execSQL("CREATE TABLE rss (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
					+ " link TEXT, site TEXT, pubDate INTEGER, image TEXT)");
			db.execSQL("CREATE TABLE community (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, user TEXT,"
					+ " message TEXT, link TEXT, date INTEGER)");
			db.execSQL("CREATE TABLE matches (_id INTEGER PRIMARY KEY AUTOINCREMENT, ref INTEGER, journee TEXT,"
					+ " date INTEGER, clubDomicile TEXT, clubExterieur TEXT, nbButClubDomicile INTEGER,"
					+ " nbButClubExterieur INTEGER, dateMatchReporte INTEGER, tv TEXT, competition TEXT)");
			db.execSQL("CREATE TABLE incidents (_id INTEGER PRIMARY KEY AUTOINCREMENT, matchRef INTEGER, type TEXT,"
					+ " info TEXT, player TEXT, playerOut TEXT, minute INTEGER, team INTEGER)");
			db.execSQL("CREATE TABLE polls (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, user TEXT, title TEXT,"
					+ " date INTEGER, lastComment INTEGER, iLikeNum INTEGER, iDislikeNum INTEGER,"
					+ " iDontcareNum INTEGER, nbComments INTEGER)");
			db.execSQL("CREATE TABLE pollcomments (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, idPoll TEXT,"
					+ " user TEXT, message TEXT, date INTEGER, link TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded; no database is opened yet.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/** The table is the first path segment; a second one selects a match's incidents or a poll's comments. */
	private static String where(Uri uri, String selection) {
		// With a single segment the caller's selection passes through unchanged, even when it is
		// null.
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		// Any two-segment URI other than incidents filters on idPoll. Example: URI_INCIDENT/42
		// with selection "type = ?" gives "(matchRef = ?) AND (type = ?)"; with a null selection
		// it is just "matchRef = ?".
		String key = uri.getPathSegments().get(0).equals("incidents") ? "matchRef" : "idPoll";
		return DatabaseUtils.concatenateWhere(key + " = ?", selection);
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		// The key goes first so it lines up with the first placeholder. Example:
		// URI_POLLCOMMENT/p7 with args {"x"} gives {"p7", "x"}.
		String[] key = {uri.getLastPathSegment()};
		return selectionArgs == null ? key : DatabaseUtils.appendSelectionArgs(key, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null projection returns every column, _id included; the caller must close the cursor.
		return helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, and that -1 then becomes the returned URI's
		// last segment; no exception is thrown.
		long id = helper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a one-segment URI with a null selection empties the
		// whole table.
		return helper.getWritableDatabase().delete(uri.getPathSegments().get(0),
				where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed, filtered the same way as query.
		return helper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
				where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A null date is stored as SQL NULL instead of throwing; any other date becomes epoch
	 * milliseconds.
	 */
	private static Long time(Date date) {
		return date == null ? null : date.getTime();
	}

	/**
	 * Keys are the column names and any null getter value is stored as NULL; the other add methods
	 * follow the same pattern.
	 */
	public static ContentValues addRss(RssItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("description", item.getDescription());
		values.put("link", item.getLink());
		values.put("site", item.getSite());
		values.put("pubDate", time(item.getPubDate()));
		values.put("image", item.getImage());
		return values;
	}

	public static ContentValues addCommunity(Community community) {
		ContentValues values = new ContentValues();
		values.put("id", community.getId());
		values.put("user", community.getUser());
		values.put("message", community.getMessage());
		values.put("link", community.getLink());
		values.put("date", time(community.getDate()));
		return values;
	}

	/**
	 * A fixture's null scores are stored as NULL, so results and fixtures stay apart after the
	 * round trip.
	 */
	public static ContentValues addMatch(Match match) {
		ContentValues values = new ContentValues();
		values.put("ref", match.getRef());
		values.put("journee", match.getJournee());
		values.put("date", time(match.getDate()));
		values.put("clubDomicile", match.getClubDomicile());
		values.put("clubExterieur", match.getClubExterieur());
		values.put("nbButClubDomicile", match.getNbButClubDomicile());
		values.put("nbButClubExterieur", match.getNbButClubExterieur());
		values.put("dateMatchReporte", time(match.getDateMatchReporte()));
		values.put("tv", match.getTv());
		values.put("competition", match.getCompetition());
		return values;
	}

	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put("id", poll.getId());
		values.put("user", poll.getUser());
		values.put("title", poll.getTitle());
		values.put("date", time(poll.getDate()));
		values.put("lastComment", time(poll.getLastComment()));
		values.put("iLikeNum", poll.getILikeNum());
		values.put("iDislikeNum", poll.getIDislikeNum());
		values.put("iDontcareNum", poll.getIDontcareNum());
		values.put("nbComments", poll.getNbComments());
		return values;
	}

	/**
	 * idPoll is the column that URI_POLLCOMMENT/<pollId> filters on, which ties each comment to
	 * its poll.
	 */
	public static ContentValues addPollComment(Comment comment) {
		ContentValues values = new ContentValues();
		values.put("id", comment.getId());
		values.put("idPoll", comment.getIdPoll());
		values.put("user", comment.getUser());
		values.put("message", comment.getMessage());
		values.put("date", time(comment.getDate()));
		values.put("link", comment.getLink());
		return values;
	}
}
