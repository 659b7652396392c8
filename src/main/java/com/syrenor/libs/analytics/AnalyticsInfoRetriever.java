package com.syrenor.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syrenor.libs.core.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What analytics knows of this install: first run, reinstall, activation and access dates, the
 * first-install id and the advertising id.
 * The first-install id and the dates live in preferences, which Android's backup restores after a
 * reinstall; whether this install has run before is marked in the no-backup files, which it does not.
 */
public final class AnalyticsInfoRetriever {
    private static final String PREFS = "AnalyticsInfo";
    private static final String KEY_FIRST_INSTALL_ID = "first_install_id";
    private static final String KEY_ACTIVATION_DATE = "activation_date";
    private static final String KEY_ACCESS_DATE = "access_date";
    private static final String KEY_LAST_ACCESS_DATE = "last_access_date";
    private static final String KEY_RUN = "run";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_FIRST_INSTALL = "first_install";
    private static final String INSTALL_MARKER = "analytics_install";
    /** Tells this run (process) from the others. */
    private static final String RUN = UUID.randomUUID().toString();

    private AnalyticsInfoRetriever() {
    }

    /**
     * @return true through the whole first run after install
     */
    public static boolean isFirstRun(Context context) {
        return RUN.equals(prefs(context).getString(KEY_FIRST_RUN, null));
    }

    /**
     * @return false when the first-install id was already stored (restored by backup) before this
     * install's first run
     */
    public static boolean isFirstInstall(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_INSTALL, true);
    }

    public static String getActivationDate(Context context) {
        return prefs(context).getString(KEY_ACTIVATION_DATE, null);
    }

    public static String getFirstInstallId(Context context) {
        return prefs(context).getString(KEY_FIRST_INSTALL_ID, null);
    }

    /**
     * @return the date of the previous run, or of this one on the first run
     */
    public static String getLastAccessDate(Context context) {
        return prefs(context).getString(KEY_LAST_ACCESS_DATE, null);
    }

    /**
     * Blocks: call it off the main thread.
     *
     * @return the advertising id, or null where Play services cannot give it
     */
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.warn(AnalyticsInfoRetriever.class, "No advertising id: %s", e.toString());
            return null;
        }
    }

    /**
     * The info preferences, once this run is recorded in them: the access dates move on at the
     * first call of each run, and the first run of an install sets the install's state.
     */
    private static synchronized SharedPreferences prefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (RUN.equals(prefs.getString(KEY_RUN, null))) {
            return prefs;
        }
        String now = now();
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_RUN, RUN)
                .putString(KEY_LAST_ACCESS_DATE, prefs.getString(KEY_ACCESS_DATE, now))
                .putString(KEY_ACCESS_DATE, now);
        File marker = new File(context.getNoBackupFilesDir(), INSTALL_MARKER);
        if (!marker.exists()) {
            boolean firstInstall = !prefs.contains(KEY_FIRST_INSTALL_ID);
            editor.putString(KEY_FIRST_RUN, RUN).putBoolean(KEY_FIRST_INSTALL, firstInstall);
            if (firstInstall) {
                editor.putString(KEY_FIRST_INSTALL_ID, UUID.randomUUID().toString())
                        .putString(KEY_ACTIVATION_DATE, now);
            }
            try {
                marker.createNewFile();
            } catch (IOException e) {
                Logger.warn(AnalyticsInfoRetriever.class, e);
            }
        }
        editor.commit();
        return prefs;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
