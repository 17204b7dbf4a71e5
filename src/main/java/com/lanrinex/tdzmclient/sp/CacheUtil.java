/*
 * Stores one boolean in a private preferences file. It reads false until setShowPrivacyFlag writes
 * true, and nothing here clears it.
 */
package com.lanrinex.tdzmclient.sp;

import android.content.Context;

/**
 * Keeps the privacy-agreement flag in SharedPreferences, so it holds across launches.
 */
public class CacheUtil {
    private static final String PREFS = "jm_cache";
    private static final String KEY_SHOW_PRIVACY = "show_privacy";

    public static boolean getShowPrivacyFlag(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_PRIVACY, false);
    }

    public static void setShowPrivacyFlag(Context context) {
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // following get already returns true.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOW_PRIVACY, true).apply();
    }
}
