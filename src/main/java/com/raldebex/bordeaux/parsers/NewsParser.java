package com.raldebex.bordeaux.parsers;

import android.content.Context;

import com.raldebex.bordeaux.models.RssItem;
import com.raldebex.bordeaux.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsParser {

	/**
	 * Reads one page of articles from the app's backend. Any failure, a status other than 200 or
	 * an answer that isn't the expected XML, comes out as an IOException.
	 */
	public static List<RssItem> getArticles(Context context, int page) throws IOException {
		URL url = new URL("https://app-backend.example/secure/getNews?api_version=2&club=fcgb&language="
				+ Util.getLanguage(context) + "&page=" + page);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setConnectTimeout(7000);
		// getResponseCode connects and reads the status, so a refused connection already ends here
		// as an IOException.
		if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			throw new IOException("getNews answered " + conn.getResponseCode());
		}
		List<RssItem> list = new ArrayList<RssItem>();
		try {
			InputStream is = conn.getInputStream();
			NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
					.getDocumentElement().getElementsByTagName("item");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element entry = (Element) nodeList.item(i);
				String pubDate = text(entry, "pubDate");
				// A pubDate that new Date cannot parse throws IllegalArgumentException. That turns
				// the whole page into the "no news" IOException.
				list.add(new RssItem(text(entry, "title"), text(entry, "description"),
						pubDate == null ? null : new Date(pubDate), text(entry, "link"),
						text(entry, "site"), text(entry, "image")));
			}
		} catch (IOException e) {
			// An IOException from the stream passes through unchanged. Any other failure, from the
			// parser or a cast, is wrapped.
			throw e;
		} catch (Exception e) {
			throw new IOException("getNews answered no news", e);
		}
		return list;
	}

	/** The whole text of the first tag of that name, or null when it is missing or empty. */
	private static String text(Element entry, String tag) {
		Element element = (Element) entry.getElementsByTagName(tag).item(0);
		// An empty tag counts as missing, so callers get null and never "".
		if (element == null || element.getTextContent().equals("")) {
			return null;
		}
		return element.getTextContent();
	}
}
