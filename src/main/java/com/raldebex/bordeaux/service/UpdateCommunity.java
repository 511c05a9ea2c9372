/*
 * Keeps an in-memory list of community messages, filled from a content provider or fetched as XML
 * over HTTPS, and sends new messages and abuse reports to the server. getList serves the cached
 * static list first and falls back to the database. Only when the database yields nothing does it
 * call synchronization, which replaces the list, stamps lastUpdate and writes a copy back to the
 * database on a background thread. moreCommunity appends further pages to the same list, and
 * needSynchronization compares lastUpdate with timeToUpdate to decide when a refresh is due. The
 * three static fields at the bottom hold the state that all these methods share.
 */
package com.raldebex.bordeaux.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.activity.AccountsActivity;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Community;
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

public class UpdateCommunity {

    /**
     * Returns true when no synchronization has succeeded yet (lastUpdate null) or when more than
     * timeToUpdate milliseconds have passed since the last one. For example, with timeToUpdate
     * 1000 and lastUpdate at 5000 ms, a call at 6000 ms returns false and one at 6001 ms returns
     * true. The context argument is not read.
     */
    public static boolean needSynchronization(Context context) {
        Date now = new Date();
        if (lastUpdate == null) {
            return true;
        } else if (now.getTime() > lastUpdate.getTime() + timeToUpdate) {
            return true;
        }
        return false;
    }

    /**
     * Any non-null cached list is returned at once, even an empty one. getFromDatabase either
     * throws or leaves listCommunity as a fresh list, so an empty database leads to a network
     * fetch. If that fetch finds no entries, the empty list comes back rather than null.
     * Exceptions from the database or network step propagate to the caller.
     */
    public static List<Community> getList(Context context) throws Exception {
        if (listCommunity != null) {
            return listCommunity;
        } else {
            getFromDatabase(context);
            // An empty result counts as a miss here, so a first launch with no stored rows goes on
            // to the server.
            if (listCommunity != null && !listCommunity.isEmpty()) {
                return listCommunity;
            } else {
                synchronization(context);
                if (listCommunity != null) {
                    return listCommunity;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Rebuilds listCommunity from scratch from every row returned for
     * DataProvider.projection_community, then sorts it by Community's natural ordering. Any
     * failure is logged and rethrown as a plain Exception whose message is the localized database
     * error text.
     */
    public static void getFromDatabase(Context context) throws Exception {
        Log.i("Bordeaux Foot News", "Get Community from DB");
        try {
            Cursor cursor = context.getContentResolver().query(DataProvider.URI_COMMUNITY, DataProvider.projection_community, null, null, null);
            // The list is replaced before reading, so a failure part-way leaves listCommunity
            // holding only the rows read so far.
            listCommunity = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    // Each text column stays null when the stored value is null, and the Community
                    // is built with that null.
                    String id = null;
                    if (cursor.getString(cursor.getColumnIndex("id")) != null) {
                        id = cursor.getString(cursor.getColumnIndex("id"));
                    }
                    String user = null;
                    if (cursor.getString(cursor.getColumnIndex("user")) != null) {
                        user = cursor.getString(cursor.getColumnIndex("user"));
                    }
                    String message = null;
                    if (cursor.getString(cursor.getColumnIndex("message")) != null) {
                        message = cursor.getString(cursor.getColumnIndex("message"));
                    }
                    String link = null;
                    if (cursor.getString(cursor.getColumnIndex("link")) != null) {
                        link = cursor.getString(cursor.getColumnIndex("link"));
                    }
                    // The date column is read as epoch milliseconds and wrapped in a Date.
                    Long d = cursor.getLong(cursor.getColumnIndex("date"));
                    Date date = new Date(d);

                    Community community = new Community(id, user, message, link, date);
                    listCommunity.add(community);
                }
                Collections.sort(listCommunity);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Bordeaux Foot News", "Failed to get the Community in the database.");
                throw new Exception(context.getResources().getString(R.string.error_get_community_database));
            } finally {
                // Closing in finally releases the cursor whether the loop finishes or throws.
                cursor.close();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Bordeaux Foot News", "Failed to get the Community in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_community_database));
        }
    }

    /**
     * Copies listCommunity before starting the thread, so later appends by moreCommunity do not
     * change what this thread iterates. The method returns at once. It throws NullPointerException
     * if listCommunity is null, while errors inside the thread are only logged. The thread deletes
     * every stored row and then inserts each entry, so a reader running in between can see fewer
     * rows.
     */
    public static void saveDatabase(final Context context) throws Exception {
        final List<Community> list = new ArrayList<>(listCommunity);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    context.getContentResolver().delete(DataProvider.URI_COMMUNITY, null, null);
                    for (Community community : list) {
                        context.getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(community));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Bordeaux Foot News", "Failed to save the Community in the database.");
                }
            }
        });
        t.start();
    }

    /**
     * Turns each <community> element into a Community, reading the first id, user, message, date
     * and link child of each. id needs a text child, and user and message must be present,
     * otherwise a NullPointerException ends the whole parse. date and link are optional.
     */
    private static ArrayList<Community> parseData(NodeList nodeList) {
        ArrayList<Community> listCommunityTemp = new ArrayList<Community>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element entry = (Element) nodeList.item(i);
            Element idE = (Element) entry.getElementsByTagName("id").item(0);
            Element userE = (Element) entry.getElementsByTagName("user").item(0);
            Element messageE = (Element) entry.getElementsByTagName("message").item(0);
            Element dateE = (Element) entry.getElementsByTagName("date").item(0);
            Element linkE = null;
            if (entry.getElementsByTagName("link") != null) {
                linkE = (Element) entry.getElementsByTagName("link").item(0);
            }

            String id = idE.getFirstChild().getNodeValue();

            // Text may be split over several child nodes, so they are joined
            String user = userE.getFirstChild() != null ? userE.getFirstChild().getNodeValue() : "";
            // Example: a user element with text children "A", "B", "C" starts from "A", and the
            // loop then begins at the second node and appends, giving "ABC". A single child skips
            // the loop entirely.
            if (userE.getChildNodes().getLength() > 1) {
                Node n = userE.getFirstChild();
                n = n.getNextSibling();
                while (n != null) {
                    user = user + n.getNodeValue();
                    n = n.getNextSibling();
                }
            }
            String message = messageE.getFirstChild() != null ? messageE.getFirstChild().getNodeValue() : "";
            if (messageE.getChildNodes().getLength() > 1) {
                Node n = messageE.getFirstChild();
                n = n.getNextSibling();
                while (n != null) {
                    message = message + n.getNodeValue();
                    n = n.getNextSibling();
                }
            }
            // date stays null when the element is missing or its text is empty. Otherwise the text
            // goes to the Date(String) constructor, which throws IllegalArgumentException on a
            // form it cannot parse and so aborts the whole list.
            Date date = null;
            if (dateE != null && dateE.getFirstChild() != null && !dateE.getFirstChild().getNodeValue().equals("")) {
                date = new Date(dateE.getFirstChild().getNodeValue());
            }
            // Unlike user and message, which fall back to "", link stays null when the element is
            // absent or has no child.
            String link = null;
            if (linkE != null && linkE.getFirstChild() != null) {
                link = linkE.getFirstChild().getNodeValue();
                if (linkE.getChildNodes().getLength() > 1) {
                    Node n = linkE.getFirstChild();
                    n = n.getNextSibling();
                    while (n != null) {
                        link = link + n.getNodeValue();
                        n = n.getNextSibling();
                    }
                }
            }

            Community community = new Community(id, user, message, link, date);
            listCommunityTemp.add(community);
        }
        return listCommunityTemp;
    }

    /**
     * Fetches the first page for the user's language. Only when at least one entry arrives does it
     * replace listCommunity, record lastUpdate, sort and start the database save. An empty
     * response leaves both listCommunity and lastUpdate unchanged, so needSynchronization keeps
     * returning true.
     */
    public static void synchronization(Context context) throws Exception {
        Log.i("Bordeaux Foot News", "Synchronization of the Community");
        try {
            URL url = new URL("https://fan-board.example/secure/getCommunity?api_version=2&club=fcgb&language=" + Util.getLanguage(context));
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // This throw is caught by the outer catch below and rethrown with the same localized
            // message, as is any I/O or XML parsing error.
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Bordeaux Foot News", "Failed to Synchronize the Community");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
            }
            ArrayList<Community> listCommunityTemp = new ArrayList<Community>();
            InputStream is = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(is);
            NodeList nodeList = document.getDocumentElement().getElementsByTagName("community");

            if (nodeList.getLength() > 0) {
                listCommunityTemp = parseData(nodeList);
            }

            if (listCommunityTemp != null && listCommunityTemp.size() > 0) {
                // lastUpdate moves forward only when data actually arrived, not on every
                // successful request.
                lastUpdate = new Date();
                // A new list object is assigned instead of clearing the old one, so any code
                // holding the previous list from getList keeps its old contents.
                listCommunity = new ArrayList<>();
                listCommunity.addAll(listCommunityTemp);
                Collections.sort(listCommunity);
                saveDatabase(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Bordeaux Foot News", "Failed to Synchronize the Community");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
        }
    }

    /**
     * Sends the same request as synchronization with the extra min query parameter and appends the
     * parsed page to the end of listCommunity. It does not deduplicate entries, update lastUpdate
     * or save to the database. listCommunity must already be non-null, otherwise the
     * NullPointerException surfaces as the generic error.
     */
    public static void moreCommunity(Context context, int min) throws Exception {
        Log.i("Bordeaux Foot News", "More Communities");
        try {
            URL url = new URL("https://fan-board.example/secure/getCommunity?api_version=2&club=fcgb&language=" + Util.getLanguage(context) + "&min=" + min);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Bordeaux Foot News", "Failed to add more communities");
                throw new Exception(context.getResources().getString(R.string.error_add_more_community));
            }
            ArrayList<Community> listCommunityTemp = new ArrayList<Community>();
            InputStream is = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(is);
            NodeList nodeList = document.getDocumentElement().getElementsByTagName("community");

            if (nodeList.getLength() > 0) {
                listCommunityTemp = parseData(nodeList);
            }
            if (listCommunityTemp != null && listCommunityTemp.size() > 0) {
                // Only the new page is sorted, and the combined list is not re-sorted after the
                // append.
                Collections.sort(listCommunityTemp);
                listCommunity.addAll(listCommunityTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Bordeaux Foot News", "Failed to add more communities");
            throw new Exception(context.getResources().getString(R.string.error_add_more_community));
        }
    }

    /**
     * Posts a message as a GET request carrying the session cookie, sending each null argument as
     * an empty string. Returns "" on success and the localized ban or save-error text when the
     * server reports one. When the user is not logged in, it opens AccountsActivity and returns
     * "unknown". Failures are returned as text and never thrown.
     */
    public static String addCommunity(Context context, String message, String link, String device) {
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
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
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            // URLEncodedUtils.format encodes each name and value as UTF-8 form data and joins them
            // with "&", so the message "a b" is sent as message=a+b.
            String addUrl = "https://fan-board.example/secure/addCommunity?" + URLEncodedUtils.format(params, "UTF-8");
            HttpGet httpget = new HttpGet(addUrl);
            httpget.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = httpclient.execute(httpget);
            // Only the first line of the response body is inspected.
            BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            if (r != null) {
                String res = r.readLine();
                // The keywords are tested in order, so a reply containing both "banish" and
                // "failed" is reported as a ban.
                if (res.contains("banish")) {
                    return context.getResources().getString(R.string.error_banish);
                } else if (res.contains("user unknown") || res.contains("not logged in")) {
                    // The caller gets the marker "unknown" instead of an error message, so it can
                    // tell that the login screen has been opened.
                    Intent com = new Intent(context, AccountsActivity.class);
                    context.startActivity(com);
                    return "unknown";
                } else if (res.contains("failed")) {
                    return context.getResources().getString(R.string.error_save);
                }
                // Any reply with none of the known keywords is treated as success.
                return "";
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Network and parsing errors are reported with the same save-error text as a "failed"
            // reply.
            return context.getResources().getString(R.string.error_save);
        }
    }

    /**
     * Reports the message messageId as abusive. Request building, cookie and response handling
     * match addCommunity, and only the endpoint and the parameters differ.
     */
    public static String addAbuse(Context context, String messageId, String device) {
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (messageId != null) {
                params.add(new BasicNameValuePair("messageId", messageId));
            } else {
                params.add(new BasicNameValuePair("messageId", ""));
            }
            if (device != null) {
                params.add(new BasicNameValuePair("device", device));
            } else {
                params.add(new BasicNameValuePair("device", ""));
            }
            params.add(new BasicNameValuePair("club", "fcgb"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            String addUrl = "https://fan-board.example/secure/addAbuse?" + URLEncodedUtils.format(params, "UTF-8");
            HttpGet httpget = new HttpGet(addUrl);
            httpget.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = httpclient.execute(httpget);
            BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            if (r != null) {
                String res = r.readLine();
                if (res.contains("banish")) {
                    return context.getResources().getString(R.string.error_banish);
                } else if (res.contains("user unknown") || res.contains("not logged in")) {
                    Intent com = new Intent(context, AccountsActivity.class);
                    context.startActivity(com);
                    return "unknown";
                } else if (res.contains("failed")) {
                    return context.getResources().getString(R.string.error_save);
                }
                return "";
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
    }

    /**
     * Refresh interval in milliseconds used by needSynchronization; it is public and mutable, and
     * 1000 makes a refresh due one second after the last one.
     */
    public static int timeToUpdate = 1000;
    /**
     * Null until the first synchronization that returns data. Being static and not stored
     * anywhere, it starts as null again in each new process.
     */
    public static Date lastUpdate;
    /**
     * Shared cache for every method here: null until loaded, replaced by getFromDatabase and
     * synchronization, and appended to by moreCommunity.
     */
    public static List<Community> listCommunity;
}
