/*
 * Stand-in for the maker's fork of the Localytics analytics SDK (not served): the client that
 * counts sessions, keeps the first install's app version, tags events and screens, keeps
 * identifiers, and uploads what was tagged with a header as JSON by HTTP POST to the upload URL of
 * its platform (LocalyticsSession.UploadHandler), on a background thread.
 */
package com.localytics.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LunaClient {
    private static final String PREFS = "LunaClient";
    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor();
    private static SharedPreferences info;

    private final Context context;
    private final SupportedPlatforms platform;
    private final List<JSONObject> tagged = new ArrayList<>();
    private final Map<String, String> identifiers = new HashMap<>();

    public LunaClient(Context context, SupportedPlatforms platform) {
        this.context = context.getApplicationContext();
        this.platform = platform;
        info = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Session count and first install's app version; null before any client was made. */
    public static String getInfo(String key) {
        return info == null ? null : info.getString(key, null);
    }

    public synchronized void open() {
        SharedPreferences.Editor editor = info.edit().putString("SESSION_COUNT",
                String.valueOf(Integer.parseInt(info.getString("SESSION_COUNT", "0")) + 1));
        if (!info.contains("FIRST_INSTALL_APP_VERSION")) {
            editor.putString("FIRST_INSTALL_APP_VERSION", String.valueOf(versionCode()));
        }
        editor.apply();
        log("Session opened");
    }

    public synchronized void close() {
        log("Session closed");
    }

    public synchronized void tagEvent(String name, Map<String, String> attributes) {
        tagged.add(entry(name, attributes));
    }

    /** Screens are uploaded with the events, without attributes. */
    public synchronized void tagScreen(String name) {
        tagged.add(entry(name, null));
    }

    public synchronized void setIdentifier(String key, String value) {
        identifiers.put(key, value);
    }

    /**
     * Uploads what was tagged so far, with the header and the identifiers. What could not be
     * uploaded is tagged again for the next upload.
     */
    public synchronized void upload(Map<String, String> header) {
        final List<JSONObject> events = new ArrayList<>(tagged);
        tagged.clear();
        Map<String, String> fullHeader = new HashMap<>(header);
        fullHeader.putAll(identifiers);
        final String url = LocalyticsSession.UploadHandler.urlFor(platform);
        final JSONObject body = new JSONObject();
        try {
            body.put("header", new JSONObject(fullHeader)).put("events", new JSONArray(events));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        UPLOADER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    if (status / 100 != 2) {
                        throw new java.io.IOException("HTTP " + status);
                    }
                    log("Uploaded " + events.size() + " events to " + url);
                } catch (Exception e) {
                    log("Upload failed: " + e);
                    synchronized (LunaClient.this) {
                        tagged.addAll(0, events);
                    }
                }
            }
        });
    }

    private static JSONObject entry(String name, Map<String, String> attributes) {
        try {
            return new JSONObject().put("name", name)
                    .put("attributes", new JSONObject(attributes == null ? new HashMap<String, String>() : attributes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static void log(String message) {
        if (Constants.IS_LOGGABLE) {
            Log.d("Luna", message);
        }
    }
}
