/*
 * Reads one string from the application's manifest meta-data and falls back to the caller's
 * default when it cannot.
 */
package com.lanrinex.tdzmclient.sp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestUtil {
    /**
     * @return the application's meta-data value for name, or def when there is none
     */
    public static String getString(Context context, String name, String def) {
        try {
            // Without GET_META_DATA the metaData bundle is not filled in.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; that case and a failed package
            // lookup both return def.
            if (info.metaData != null) {
                return info.metaData.getString(name, def);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }
}
