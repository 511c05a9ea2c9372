/*
 * Keeps the club's match calendar in static lists, split into played results and upcoming
 * fixtures, filled either from a local content provider or from an HTTPS XML feed; it also reads
 * match incidents from the same two sources. synchronization downloads and parses the feed,
 * replaces both lists together, stamps lastUpdate and hands the lists to saveDatabase, which
 * rewrites the match table on a separate thread. needSynchronization compares lastUpdate with
 * timeToUpdate to decide when another download is due. getListResults and getListFixtures serve
 * the cached lists and fall back to getFromDatabase while a list is null, which rebuilds both
 * lists from the stored rows. Incidents are not cached: getIncidentsFromDatabase and loadIncidents
 * each return a new sorted list for one match reference.
 */
package com.raldebex.bordeaux.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.database.DataProvider;
import com.raldebex.bordeaux.models.Incident;
import com.raldebex.bordeaux.models.Match;

import java.io.InputStream;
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
import org.w3c.dom.NodeList;

public class UpdateMatch {

    /**
     * Matches that have a home score, sorted newest first by reversing Match's natural order;
     * shared by every caller and replaced wholesale by getFromDatabase and synchronization.
     */
    private static List<Match> listResults;
    /**
     * Matches without a home score, in Match's natural order; always rebuilt together with
     * listResults so the two lists come from the same source.
     */
    private static List<Match> listFixtures;
    /**
     * Set only after a successful feed download, so a database load alone leaves it null and the
     * next needSynchronization call still asks for a download.
     */
    public static Date lastUpdate;
    /**
     * Minimum age in milliseconds of lastUpdate before a new download is requested.
     */
    public static int timeToUpdate =  60000; //1mn

    public static Match currentMatch;

    /**
     * Returns the cached list as is, possibly null, without touching the database; use
     * getListResults to load on demand.
     */
    public static List<Match> getResults() { return listResults; }

    public static List<Match> getFixtures() { return listFixtures; }

    public static boolean needSynchronization(Context context){
        Date currentDate = new Date();
        // The comparison is strict: with lastUpdate at 1,000,000 ms, a check at 1,060,000 returns
        // false and one at 1,060,001 returns true. A null lastUpdate means nothing has been
        // downloaded yet in this process.
        if(lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime()+timeToUpdate)){
            return  true;
        }
        else {
            return  false;
        }
    }

    /**
     * Lazy accessor: the first call reads the database, and since getFromDatabase fills both
     * lists, a later getListFixtures call is served from memory.
     */
    public static List<Match> getListResults(Context context) {
        if(listResults != null){
            return listResults;
        }
        else{
            try {
                // The exception is swallowed here, so the caller only sees null when the load
                // failed before the lists were created; a failure during the row loop leaves the
                // lists holding the rows read so far.
                UpdateMatch.getFromDatabase(context);
            } catch (Exception e){
                e.printStackTrace();
            }
            if(listResults != null){
                return listResults;
            }
            return null;
        }
    }

    /**
     * Same lazy pattern as getListResults, sharing its single database load.
     */
    public static List<Match> getListFixtures(Context context) {
        if(listFixtures != null){
            return listFixtures;
        }
        else{
            try {
                UpdateMatch.getFromDatabase(context);
            } catch (Exception e){
                e.printStackTrace();
            }
            if(listFixtures != null){
                return listFixtures;
            }
            return null;
        }
    }

    /**
     * Replaces both lists with new ones built from every stored match row, so any earlier
     * in-memory data is discarded even if reading then fails partway.
     */
    public static void getFromDatabase(Context context) throws Exception {

        Log.i("Bordeaux Foot News", "Get Calendar from DB");
        try {
            //ContentProvider
            Cursor cursor = context.getContentResolver().query(DataProvider.URI_MATCH, DataProvider.projection_match, null, null, null);

            // The lists are assigned before any row is read, so they are non-null from here on
            // even if the loop throws.
            listResults = new ArrayList<>();
            listFixtures = new ArrayList<>();

            try {
                while (cursor.moveToNext()) {

                    Integer ref = null;
                    // getString is used as a null probe because getInt cannot tell a NULL column
                    // apart from a stored number; the same check guards the other optional
                    // columns.
                    if (cursor.getString(cursor.getColumnIndex("ref")) != null) {
                        ref = cursor.getInt(cursor.getColumnIndex("ref"));
                    }

                    String journee = null;
                    if (cursor.getString(cursor.getColumnIndex("journee")) != null) {
                        journee = cursor.getString(cursor.getColumnIndex("journee"));
                    }

                    Long long_date = cursor.getLong(cursor.getColumnIndex("date"));
                    Date date = new Date(long_date);

                    String clubDomicile = cursor.getString(cursor.getColumnIndex("clubDomicile"));

                    String clubExterieur = cursor.getString(cursor.getColumnIndex("clubExterieur"));

                    Integer nbButClubDomicile = null;
                    Integer nbButClubExterieur = null;
                    // Both scores are taken only when the home score is present, so a row is
                    // either a full result or a fixture with both scores null.
                    if (cursor.getString(cursor.getColumnIndex("nbButClubDomicile")) != null) {
                       nbButClubDomicile = cursor.getInt(cursor.getColumnIndex("nbButClubDomicile"));
                        nbButClubExterieur = cursor.getInt(cursor.getColumnIndex("nbButClubExterieur"));
                    }

                    Date dateMatchReporte = null;
                    // Besides NULL, an empty string also counts as no postponed date, and likewise
                    // for tv and competition below.
                    if (cursor.getString(cursor.getColumnIndex("dateMatchReporte")) != null && !cursor.getString(cursor.getColumnIndex("dateMatchReporte")).equals("")) {
                        Long long_dateMatchReporte = cursor.getLong(cursor.getColumnIndex("dateMatchReporte"));
                        dateMatchReporte = new Date(long_dateMatchReporte);
                    }

                    String tv = null;
                    if (cursor.getString(cursor.getColumnIndex("tv")) != null && !cursor.getString(cursor.getColumnIndex("tv")).equals("")) {
                        tv = cursor.getString(cursor.getColumnIndex("tv"));
                    }

                    String competition = null;
                    if (cursor.getString(cursor.getColumnIndex("competition")) != null && !cursor.getString(cursor.getColumnIndex("competition")).equals("")) {
                        competition = cursor.getString(cursor.getColumnIndex("competition"));
                    }

                    Match match = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButClubDomicile, nbButClubExterieur, dateMatchReporte, tv, competition);

                    // The home score alone decides the list: for example a row with home score 2
                    // goes to listResults, one with NULL goes to listFixtures.
                    if (nbButClubDomicile != null) {
                        listResults.add(match);
                    } else {
                        listFixtures.add(match);
                    }
                }

                // Sorting happens only after every row is loaded, so partial loads interrupted by
                // an exception stay unsorted.
                Collections.sort(listResults, Collections.reverseOrder());
                Collections.sort(listFixtures);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Bordeaux Foot News", "Failed to get the Calendar in the database.");
                // The original exception is logged and replaced by one holding only the localized
                // message; the finally block still closes the cursor.
                throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
            } finally {
                cursor.close();
            }

        } catch (InterruptedException ie) {
            ie.printStackTrace();
            Log.e("Bordeaux Foot News", "Failed to get the Calendar in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
        }

    }

    /**
     * Returns at once after starting a background thread; the declared exception is never raised
     * from here, because failures inside the thread are only logged.
     */
    public static void saveDatabase(final Context context) throws Exception {
        new Thread(new Runnable() {
            public void run() {
                Log.i("Bordeaux Foot News", "Save Canlendar in the DB");

                // Delete then insert: the whole match table is cleared and rewritten from the
                // current static lists, results first and then fixtures, with one insert call per
                // match.
                try {
                    //Delete Match Table
                    context.getContentResolver().delete(DataProvider.URI_MATCH, null, null);

                    // The lists are read when the thread runs, not when saveDatabase is called, so
                    // a list that is null at that point throws, is logged below and leaves the
                    // table empty.
                    for (Match match : listResults) {
                        context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
                    }

                    if (listFixtures == null || listFixtures.isEmpty()) {
                        Log.i("Bordeaux Foot News", "listFixtures is empty !");
                    }
                    for (Match match : listFixtures) {
                        context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
                    }
                } catch (Exception e){
                    // Errors are logged on the worker thread and never reach the caller.
                    Log.e("Bordeaux Foot News", e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Downloads the calendar feed, parses every match element and, once the whole document has
     * been read, swaps in new sorted lists and persists them; any failure, including a non-OK
     * response, leaves the previous lists and lastUpdate untouched.
     */
    public static void synchronization(Context context) throws Exception {

        Log.i("Bordeaux Foot News", "Synchronization of the Calendar");

        try {
            URL url = new URL("https://calendar-feed.example/secure/rencontres?clubId=309");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            // Only the connect phase is bounded, to 7 seconds; no read timeout is set here.
            int timeoutResponse = 7000;
            conn.setConnectTimeout(timeoutResponse);

            int responseCode;
            InputStream is;

            responseCode = conn.getResponseCode();
            // Any status other than 200 is treated as a failure; the exception thrown below is
            // caught by the outer handler and rethrown with the same message.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                List<Match> listResultsTemp = new ArrayList<>();
                List<Match> listFixturesTemp = new ArrayList<>();

                is = conn.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Preparation du document DOM
                Document document = db.parse(is);
                Element element = document.getDocumentElement();

                // Attribution de chaque tuple trouvé à une NodeList
                NodeList nodeListMatch = element.getElementsByTagName("match");
                // Each match element contributes one Match; the first child element with each tag
                // name is used and missing optional tags leave the field null.
                if (nodeListMatch.getLength() > 0) {
                    for (int i = 0; i < nodeListMatch.getLength(); i++) {
                        Element entry = (Element) nodeListMatch.item(i);
                        Element refE = (Element) entry.getElementsByTagName("ref").item(0);
                        Element journeeE = (Element) entry.getElementsByTagName("journee").item(0);
                        Element dateE = (Element) entry.getElementsByTagName("date").item(0);
                        Element clubDomicileE = (Element) entry.getElementsByTagName("clubDomicile").item(0);
                        Element clubExterieurE = (Element) entry.getElementsByTagName("clubExterieur").item(0);
                        Element nbButClubDomicileE = (Element) entry.getElementsByTagName("nbButClubDomicile").item(0);
                        Element nbButClubExterieurE = (Element) entry.getElementsByTagName("nbButClubExterieur").item(0);
                        Element dateMatchReporteE = (Element) entry.getElementsByTagName("dateMatchReporte").item(0);
                        Element tvE = (Element) entry.getElementsByTagName("tv").item(0);
                        Element competitionE = (Element) entry.getElementsByTagName("competition").item(0);

                        Integer ref = null;
                        // An element that exists but has no text child is treated as absent, and a
                        // non-numeric ref throws NumberFormatException, which fails the whole
                        // synchronization.
                        if (refE != null && refE.getFirstChild() != null) {
                            ref = Integer.valueOf(refE.getFirstChild().getNodeValue());
                        }
                        String journee = null;
                        // The literal text null in the feed is mapped to a real null for journee,
                        // tv and competition.
                        if (journeeE != null && journeeE.getFirstChild() != null && !journeeE.getFirstChild().getNodeValue().equals("null")) {
                            journee = journeeE.getFirstChild().getNodeValue();
                        }
                        // Date, home club and away club are required: a missing element or empty
                        // text raises an exception here, and the date text is parsed with the Date
                        // string constructor.
                        Date date = new Date(dateE.getFirstChild().getNodeValue());
                        String clubDomicile = clubDomicileE.getFirstChild().getNodeValue();
                        String clubExterieur = clubExterieurE.getFirstChild().getNodeValue();
                        Integer nbButClubDomicile = null;
                        Integer nbButClubExterieur = null;
                        // The away score is read only when the home score has text, matching the
                        // database rule that a match is a result exactly when the home score is
                        // set.
                        if(nbButClubDomicileE != null && nbButClubDomicileE.getFirstChild() != null) {
                            nbButClubDomicile = Integer.valueOf(nbButClubDomicileE.getFirstChild().getNodeValue());
                            nbButClubExterieur = Integer.valueOf(nbButClubExterieurE.getFirstChild().getNodeValue());
                        }
                        Date dateMatchReporte = null;
                        if(dateMatchReporteE != null && dateMatchReporteE.getFirstChild() != null) {
                            dateMatchReporte = new Date(dateMatchReporteE.getFirstChild().getNodeValue());
                        }
                        String tv = null;
                        if(tvE != null && tvE.getFirstChild() != null && !tvE.getFirstChild().getNodeValue().equals("null")) {
                            tv = tvE.getFirstChild().getNodeValue();
                        }
                        String competition = null;
                        if(competitionE != null && competitionE.getFirstChild() != null && !competitionE.getFirstChild().getNodeValue().equals("null")) {
                            competition = competitionE.getFirstChild().getNodeValue();
                        }

                        Match match = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButClubDomicile, nbButClubExterieur, dateMatchReporte, tv, competition);

                        if (match.getNbButClubDomicile() != null) {
                            listResultsTemp.add(match);
                        } else {
                            listFixturesTemp.add(match);
                        }
                    }
                }
                //We check if there are data are valid(!= null)
                //If valid, we change the UpdateMatch lists and lastUpdate
                //then we save data in the database
                if (listResultsTemp != null && listFixturesTemp != null) {
                    // The timestamp is taken only after every match has parsed, so a download that
                    // fails partway does not delay the next attempt.
                    lastUpdate = new Date();

                    // New list objects are created instead of clearing the old ones, so callers
                    // still holding the previous lists keep an unchanged snapshot.
                    listResults = new ArrayList<>();
                    listResults.addAll(listResultsTemp);
                    Collections.sort(listResults, Collections.reverseOrder());

                    listFixtures = new ArrayList<>();
                    listFixtures.addAll(listFixturesTemp);
                    Collections.sort(listFixtures);

                    // Persistence runs asynchronously, so the in-memory lists are already current
                    // while the table is still being rewritten.
                    saveDatabase(context);
                }

            } else {
                Log.e("Bordeaux Foot News", "Failed to Synchronize the Calendar");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
            }
        } catch (Exception e) {
            // Every failure in this method, including parse errors and the non-OK case above, ends
            // here and is rethrown with only the localized message.
            e.printStackTrace();
            Log.e("Bordeaux Foot News", "Failed to Synchronize the Calendar");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
        }

    }

    /**
     * Reads the stored incidents of one match from a content URI that ends with the match
     * reference; the list is not cached and is sorted by Incident's natural order.
     */
    public static List<Incident> getIncidentsFromDatabase(Context context, Integer matchRef) throws Exception {

        Log.i("Bordeaux Foot News", "Get Incidents from DB");
        try {
            //ContentProvider
            Uri uri = Uri.parse(DataProvider.URI_INCIDENT + "/" + matchRef);
            // The URI is built as the incident base URI, a slash and matchRef, so the provider
            // selects rows by that trailing segment.
            Cursor cursor = context.getContentResolver().query(uri, DataProvider.projection_incident, null, null, null);
            List<Incident> list = new ArrayList<>();

            try {
                while (cursor.moveToNext()) {
                    Incident incident;

                    String type = null;
                    if (cursor.getString(cursor.getColumnIndex("type")) != null) {
                        type = cursor.getString(cursor.getColumnIndex("type"));
                    }

                    String info = null;
                    if (cursor.getString(cursor.getColumnIndex("info")) != null) {
                        info = cursor.getString(cursor.getColumnIndex("info"));
                    }

                    String player = null;
                    if (cursor.getString(cursor.getColumnIndex("player")) != null) {
                        player = cursor.getString(cursor.getColumnIndex("player"));
                    }

                    String playerOut = null;
                    if (cursor.getString(cursor.getColumnIndex("playerOut")) != null) {
                        playerOut = cursor.getString(cursor.getColumnIndex("playerOut"));
                    }

                    Integer minute = null;
                    if (cursor.getString(cursor.getColumnIndex("minute")) != null) {
                        minute = cursor.getInt(cursor.getColumnIndex("minute"));
                    }

                    Integer team = null;
                    if (cursor.getString(cursor.getColumnIndex("team")) != null) {
                        team = cursor.getInt(cursor.getColumnIndex("team"));
                    }

                    // matchRef from the argument is stored on each Incident rather than a column
                    // value, so every returned incident carries the requested reference.
                    incident = new Incident(matchRef, type, info, player, playerOut, minute, team);

                    list.add(incident);
                }
                Collections.sort(list);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Bordeaux Foot News", "Failed to get the Incidents in the database.");
                // The same localized calendar message is used here as for match loading, so
                // callers cannot tell incident failures apart by message.
                throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
            } finally {
                cursor.close();
            }
            return list;
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            Log.e("Bordeaux Foot News", "Failed to get the Incidents in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
        }

    }

    /**
     * Downloads and parses the incidents of one match from the feed; unlike synchronization it has
     * no catch block, so network and parse exceptions reach the caller unchanged, and nothing is
     * saved to the database.
     */
    public static List<Incident> loadIncidents(Context context, Integer ref) throws Exception {

        URL url = new URL("https://calendar-feed.example/secure/incidents?matchRef=" + ref);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        int timeoutResponse = 7000;
        // As in synchronization, only connecting is limited to 7 seconds.
        conn.setConnectTimeout(timeoutResponse);

        int responseCode;
        InputStream is;

        List<Incident> listIncidents =  new ArrayList<>();
        responseCode = conn.getResponseCode();
        // A non-OK response throws with the calendar synchronization message; an OK response with
        // no incident elements returns an empty list.
        if (responseCode == HttpsURLConnection.HTTP_OK) {

            is = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Preparation du document DOM
            Document document = db.parse(is);
            Element element = document.getDocumentElement();

            // Attribution de chaque tuple trouvé à une NodeList
            NodeList nodeListIncident = element.getElementsByTagName("incident");
            if (nodeListIncident.getLength() > 0) {
                for (int i = 0; i < nodeListIncident.getLength(); i++) {
                    Element entry = (Element) nodeListIncident.item(i);
                    Element typeE = (Element) entry.getElementsByTagName("type").item(0);
                    Element infoE = (Element) entry.getElementsByTagName("info").item(0);
                    Element playerE = (Element) entry.getElementsByTagName("player").item(0);
                    Element playerOutE = (Element) entry.getElementsByTagName("playerOut").item(0);
                    Element minuteE = (Element) entry.getElementsByTagName("minute").item(0);
                    Element teamE = (Element) entry.getElementsByTagName("team").item(0);

                    String type = null;
                    // All six incident fields are optional: a missing element, an empty element or
                    // the literal text null leaves the field null.
                    if(typeE != null && typeE.getFirstChild() != null && !typeE.getFirstChild().getNodeValue().equals("null")) {
                        type = typeE.getFirstChild().getNodeValue();
                    }
                    String info = null;
                    if(infoE != null && infoE.getFirstChild() != null && !infoE.getFirstChild().getNodeValue().equals("null")) {
                        info = infoE.getFirstChild().getNodeValue();
                    }
                    String player = null;
                    if(playerE != null && playerE.getFirstChild() != null && !playerE.getFirstChild().getNodeValue().equals("null")) {
                        player = playerE.getFirstChild().getNodeValue();
                    }
                    String playerOut = null;
                    if(playerOutE != null && playerOutE.getFirstChild() != null && !playerOutE.getFirstChild().getNodeValue().equals("null")) {
                        playerOut = playerOutE.getFirstChild().getNodeValue();
                    }
                    Integer minute = null;
                    if(minuteE != null && minuteE.getFirstChild() != null && !minuteE.getFirstChild().getNodeValue().equals("null")) {
                        // A minute value that is not an integer throws NumberFormatException and
                        // aborts the whole call, discarding incidents already parsed.
                        minute = Integer.valueOf(minuteE.getFirstChild().getNodeValue());
                    }
                    Integer team = null;
                    if(teamE != null && teamE.getFirstChild() != null && !teamE.getFirstChild().getNodeValue().equals("null")) {
                        team = Integer.valueOf(teamE.getFirstChild().getNodeValue());
                    }
                    Incident incident = new Incident(ref, type, info, player, playerOut, minute, team);
                    listIncidents.add(incident);
                }
                // Sorting is skipped for an empty list, since the loop above only runs when at
                // least one incident element exists.
                Collections.sort(listIncidents);
            }

        } else {
            Log.e("Bordeaux Foot News", "Failed to Synchronize the Calendar");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
        }

        return listIncidents;
    }
}
