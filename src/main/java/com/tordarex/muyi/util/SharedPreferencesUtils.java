/*
 * Reads and writes string values in the private preferences file named muyi, opening it through
 * AppUtils' context on every call.
 */
package com.tordarex.muyi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's one preferences file.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "muyi";

    private static SharedPreferences getPreferences() {
        return AppUtils.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply() writes to disk in the background, while getString sees the new value at once.
        getPreferences().edit().putString(key, value).apply();
    }
}
