/*
 * Decides whether monitoring is on for this install and keeps that decision in the default shared
 * preferences. The constructor restores the last saved flag, so isMonitoringEnable answers before
 * any network call. downloadConfig fetches a JSON map from a staging or production address, chosen
 * by the debug flag. It reads a percentage for this package name, or else the "global" entry, and
 * rolls a random number against it. That outcome, or false on any failure, is written back to
 * preferences at the end of every download attempt.
 */
package com.syrenor.libs.monitoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrenor.libs.core.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.json.JSONObject;

public class MonitoringRemoteConfig {

    /***********************CONSTANTS***********************/

    private static final String MONITORING_ENABLE_KEY = "jh9h8djkjfgh8_MONITORING_REMOTE_CONFIG_MONITORING_ENABLE";
    private static final String STAG_URL = "https://s3.amazonaws.com/tools-monit-config/debug/config";
    private static final String PROD_URL = "https://s3.amazonaws.com/tools-monit-config/release/config";

    /***********************FIELDS***********************/

    private boolean mMonitoringEnable;

    private final SharedPreferences mPreferences;
    private final String bundleId;
    private final boolean DEBUG;

    /***********************INITIALIZATION***********************/

    MonitoringRemoteConfig(Context context, boolean debug) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when no flag has been saved yet, so monitoring stays off until a
        // download succeeds.
        mMonitoringEnable = readEnableKey();
        this.DEBUG = debug;
        this.bundleId = context.getPackageName();
    }

    /***********************PUBLIC***********************/

    boolean isMonitoringEnable() {
        return mMonitoringEnable;
    }

    /***********************PRIVATE***********************/

    private void saveEnableKey() {
        mPreferences.edit().putBoolean(MONITORING_ENABLE_KEY, mMonitoringEnable).apply();
    }

    private boolean readEnableKey() {
        return mPreferences.getBoolean(MONITORING_ENABLE_KEY, false);
    }

    /***********************NETWORK***********************/

    void downloadConfig() {
        Logger.log(this, "Downloading remote config from server");

        try {
            String url;
            if (DEBUG) url = STAG_URL;
            else url = PROD_URL;
            Logger.log(this, "Using URL: %s", url);

            URLConnection connection = new URL(url).openConnection();
            int timeoutConnection = 10000;
            connection.setConnectTimeout(timeoutConnection);
            int timeoutSocket = 30000;
            connection.setReadTimeout(timeoutSocket);

            byte[] fileBytes = downloadFile((HttpURLConnection) connection);
            String content = new String(fileBytes);
            JSONObject configJson = new JSONObject(content);

            String bundle;
            // A package-specific entry wins over the shared one; if neither key exists, getDouble
            // throws and the catch turns monitoring off.
            if (bundleId != null && configJson.has(bundleId)) {
                bundle = bundleId;
            } else {
                bundle = "global";
            }
            double percent = configJson.getDouble(bundle);
            // Clamping keeps the roll meaningful: a stored 150 acts as 100 and -5 acts as 0.
            percent = Math.min(Math.max(percent, 0d), 100d);

            Random r = new Random();
            double random = r.nextFloat() * 100.0;
            // nextFloat gives [0,1), so random lies in [0,100): with percent 25 about one install
            // in four is enabled, 0 never enables and 100 always does.
            mMonitoringEnable = random < percent;
            Logger.log(this, "Monitoring remote config downloaded successfully");
        } catch (Exception e) {
            mMonitoringEnable = false;
            Logger.warn(this, "Failed to parse config: %s. Disabling monitoring for safety.", e.getMessage() != null ? e.getMessage() : "");
        } finally {
            // Runs on success and failure alike, so the persisted flag matches mMonitoringEnable
            // after every download attempt.
            saveEnableKey();
        }
    }

    /**
     * Reads the whole response body into memory, presizing the array from Content-Length or 8 KiB
     * when the length is unknown, and disconnects even if reading throws.
     */
    private byte[] downloadFile(HttpURLConnection connection) //
            throws IOException {
        // The length of the data
        int contentLength = connection.getContentLength();
        // Create a ByteArrayOutputStream
        ByteArrayOutputStream baos = new ByteArrayOutputStream( //
                contentLength > 0 ? contentLength : 8 * 1024);
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        try {
            byte[] buffer = new byte[1024]; // 1 KiB buffer
            int n;
            BufferedInputStream bis = new BufferedInputStream( //
                    connection.getInputStream());
            while ((n = bis.read(buffer)) >= 0) {
                bos.write(buffer, 0, n);
            }
            // Without this flush, bytes still held in the BufferedOutputStream would be missing
            // from baos.toByteArray().
            bos.flush();
        } finally {
            connection.disconnect();
        }
        return baos.toByteArray();
    }
}
