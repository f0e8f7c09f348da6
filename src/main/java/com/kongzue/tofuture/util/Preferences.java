/*
 * A lazily made singleton with no state of its own. Each call opens the private preferences file
 * named by file and reads or writes one string key.
 */
package com.kongzue.tofuture.util;

import android.content.Context;

/**
 * Strings kept in the SharedPreferences named by file.
 */
public class Preferences {

    private static Preferences preferences;

    public static Preferences getInstance() {
        if (preferences == null) {
            preferences = new Preferences();
        }
        return preferences;
    }

    /**
     * Returns "" when the key is unset.
     */
    public String getPreferencesToString(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public void setPreferences(Context context, String file, String key, String value) {
        // apply saves to disk in the background but updates memory at once, so a read right after
        // sees the value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
