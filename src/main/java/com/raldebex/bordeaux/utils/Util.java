package com.raldebex.bordeaux.utils;

import android.content.Context;

public class Util {
	public static final String PREFS_NAME = "Bordeaux RaldeBexPrefsFile";

	/** The language code of the app's locale, as the server wants it ("fr", "en", ...). */
	public static String getLanguage(Context context) {
		// getLocales needs API level 24. Index 0 is the user's first choice.
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	/** The session cookie that AccountsActivity stored at sign-in; "" when the user never signed in. */
	public static String getCookie(Context context) {
		// A stored value reads "account=" followed by the signed-in name.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("cookie", "");
	}
}
