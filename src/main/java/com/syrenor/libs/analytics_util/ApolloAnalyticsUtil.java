/*
 * Analytics manager subclass for checking sent events against a validation service, keyed by a
 * random token per install. The token lives in the "Analytics" shared preferences, and reflection
 * rewrites the Localytics upload URLs so uploads carry it. Check methods POST a JSON query and
 * report through a Listener after a background task, and a Builder builds this subclass in place
 * of the base manager. startSession must run before the check or reset methods, because it sets
 * sharedPrefs.
 */
package com.syrenor.libs.analytics_util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.syrenor.libs.analytics.AnalyticsEventModifier;
import com.syrenor.libs.analytics.AnalyticsHeaderModifier;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.gdpr.GDPRHelper;
import com.localytics.android.SupportedPlatforms;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class ApolloAnalyticsUtil extends AnalyticsManager {

    private static final String BASE_URL_QUERY = "http://events-validator.example";
    private static final String BASE_URL_UPLOAD = "http://events-validator.example/uploads?token=%s";
    /**
     * Key under which the token string is kept in the "Analytics" preferences.
     */
    private static String TOKEN_PATH = "ApolloAnalyticsUtil_TOKEN_PATH";
    private String token;
    private SharedPreferences sharedPrefs;

    protected ApolloAnalyticsUtil(String flurryKey, boolean useLuna, Context context, boolean debug, boolean singleActivity, SupportedPlatforms platform, GDPRHelper gdprHelper) {
        super(flurryKey, useLuna, context, debug, singleActivity, platform, gdprHelper);
    }

    /**
     * Throws IllegalArgumentException both when nothing is built yet and when the shared instance
     * was built by the base builder, which is not this subclass.
     */
    public static ApolloAnalyticsUtil getInstance() {
        if (instance == null)
            throw new IllegalArgumentException("You must call init() first");

        if (!(instance instanceof ApolloAnalyticsUtil)) {
            throw new IllegalArgumentException("You must call ApolloAnalyticsUtil.init() first");
        }
        return (ApolloAnalyticsUtil) instance;
    }

    /**
     * Writes the same token-filled upload URL into three static fields of the Localytics upload
     * handler, with null as the target since the fields are static. A missing class or field, or
     * denied access, is printed and skipped, so fields set before the failure keep the new value.
     */
    private static void setAnalyticsURL(String token) {
        try {
            // replacing the Localytics upload URLs, using reflection
            Class<?> localyticsUploadHandler = Class.forName("com.localytics.android.LocalyticsSession$UploadHandler");
            Field ANALYTICS_GOOGLE_URL = localyticsUploadHandler.getDeclaredField("ANALYTICS_GOOGLE_URL");
            ANALYTICS_GOOGLE_URL.setAccessible(true);
            ANALYTICS_GOOGLE_URL.set(null, String.format(BASE_URL_UPLOAD, token));
            Field ANALYTICS_AMAZON_URL = localyticsUploadHandler.getDeclaredField("ANALYTICS_AMAZON_URL");
            ANALYTICS_AMAZON_URL.setAccessible(true);
            ANALYTICS_AMAZON_URL.set(null, String.format(BASE_URL_UPLOAD, token));
            Field ANALYTICS_URL_HTTP = localyticsUploadHandler.getDeclaredField("ANALYTICS_URL_HTTP");
            ANALYTICS_URL_HTTP.setAccessible(true);
            ANALYTICS_URL_HTTP.set(null, String.format(BASE_URL_UPLOAD, token));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a new random long token, saves it and points the upload URLs at it, so later queries
     * only see events uploaded after this call.
     */
    public void resetTokenInstance() {
        this.token = String.valueOf(new Random().nextLong());
        sharedPrefs.edit().putString(TOKEN_PATH, token).apply();
        setAnalyticsURL(this.token);
    }

    /**
     * Clears every entry in the "Analytics" preferences, including the one-time flags, then writes
     * the current token back so it lasts across the clear.
     */
    public void clearInstancePreferences() {
        sharedPrefs.edit().clear().putString(TOKEN_PATH, token).apply();
    }

    @Override
    public void startSession(Activity activity) {
        //Start Token
        sharedPrefs = activity.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
        // Reuses the saved token or makes a random one, then saves it so the next launch reuses
        // it. The URLs are set before and again after the base session start, so the fields hold
        // the token URL once that call has run.
        this.token = sharedPrefs.getString(TOKEN_PATH, String.valueOf(new Random().nextLong()));
        sharedPrefs.edit().putString(TOKEN_PATH, token).apply();
        setAnalyticsURL(this.token);
        super.startSession(activity);
        setAnalyticsURL(this.token);
    }

    /**
     * The task sends the body off the main thread, and onPostExecute calls the listener on the
     * main thread.
     */
    private void handleRequest(HttpURLConnection httpCon, String out, final Listener listener) {
        new CheckEventAsync(httpCon, out, listener).execute();
    }

    /**
     * Puts a backslash pair before each regex metacharacter, so the name is matched as literal
     * text; "a.b" becomes a\\.b in the JSON, which the JSON decodes to a\.b.
     */
    private String escapeRegex(String regex) {
        return regex.replaceAll("([\\-\\[\\]\\/\\{\\}\\(\\)\\*\\+\\?\\.\\\\\\^\\$\\|])", "\\\\\\\\$1");
    }

    public void checkEventsWithToken(String eventRegex, String attrsRegex, final Listener listener) {
        try {
            URL url = new URL(BASE_URL_QUERY + "/query/event");
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/json");
            // The escaped name is wrapped in .* so it matches anywhere in the event name;
            // attrsRegex is not regex-escaped, only quoted as a JSON string.
            String out = String.format(
                    "{\"token\": \"%s\", \"nameRegex\": \"%s\", \"attrsRegex\": %s}",
                    this.token, ".*" + escapeRegex(eventRegex) + ".*", JSONObject.quote(attrsRegex)
            );
            handleRequest(httpCon, out, listener);
        } catch (IOException e) {
            // A failure to open the connection is reported on the main thread, as the task reports
            // its result.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }

    /**
     * Matches any attributes by passing .* as the attribute pattern.
     */
    public void checkEventsWithToken(String eventRegex, final Listener listener) {
        checkEventsWithToken(eventRegex, ".*", listener);
    }

    /**
     * Only queries the service when the preference flag named by eventRegex is true; otherwise
     * onError is posted to the main thread with no network call.
     */
    public void checkOneTimeEventsWithToken(String eventRegex, String attrsRegex, final Listener listener) {
        //Check flag for event has been sent
        if (sharedPrefs.getBoolean(eventRegex, false))
            checkEventsWithToken(eventRegex, attrsRegex, listener);
        else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }

    public void checkOneTimeEventsWithToken(String eventRegex, final Listener listener) {
        checkOneTimeEventsWithToken(eventRegex, ".*", listener);
    }

    public void checkHeaderWithToken(String headerRegex, final Listener listener) {
        try {
            URL url = new URL(BASE_URL_QUERY + "/query/header");
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/json");
            // The header pattern is quoted as a JSON string, with no regex escaping or .* wrapping.
            String out = String.format(
                    "{\"token\": \"%s\", \"regex\": %s}",
                    this.token, JSONObject.quote(headerRegex)
            );
            handleRequest(httpCon, out, listener);
        } catch (IOException e) {
            // Unlike the event checks, this onError runs on the calling thread.
            listener.onError();
        }
    }

    public static Builder init(Context context, GDPRHelper gdprHelper) {
        return new Builder(context, gdprHelper);
    }

    public interface Listener {
        void onSuccess();

        void onError();
    }

    /**
     * Keeps its own copies of the settings so finishInit can build the subclass. Modifiers sit in
     * HashSets, so one equal to an already added modifier is dropped and the order they are added
     * in is lost.
     */
    public static class Builder extends AnalyticsManager.Builder {

        private Context context;
        private String flurryId;
        private boolean useLuna;
        private boolean isDebug;
        private Set<AnalyticsEventModifier> eventModifiers;
        private Set<AnalyticsHeaderModifier> headerModifiers;
        private SupportedPlatforms platform;
        private GDPRHelper gdprHelper;
        private boolean singleActivity;

        protected Builder(Context context, GDPRHelper gdprHelper) {
            super(context, gdprHelper);
            this.context = context;
            this.gdprHelper = gdprHelper;
            this.eventModifiers = new HashSet<>();
            this.headerModifiers = new HashSet<>();
            // Defaults used when withPlatform is never called or gets null outside debug.
            this.platform = SupportedPlatforms.GOOGLE;
            this.useLuna = true;
        }

        @Override
        @Deprecated
        public Builder withLuna(boolean useGoogle, boolean singleActivity) {
            return withLuna(singleActivity);
        }

        @Override
        public Builder withLuna(boolean singleActivity) {
            this.useLuna = true;
            this.singleActivity = singleActivity;
            return this;
        }

        @Override
        public Builder withFlurry(String key) {
            this.flurryId = key;
            return this;
        }

        @Override
        public Builder withDebug(boolean debug) {
            this.isDebug = debug;
            return this;
        }

        @Override
        public Builder withModifier(AnalyticsEventModifier modifier) {
            this.eventModifiers.add(modifier);
            return this;
        }

        @Override
        public Builder withModifier(AnalyticsHeaderModifier modifier) {
            this.headerModifiers.add(modifier);
            return this;
        }

        /**
         * A null platform throws only when withDebug(true) was called before this; otherwise it is
         * ignored and the current platform stays.
         */
        @Override
        public Builder withPlatform(SupportedPlatforms platform) {
            if (platform == null) {
                if (isDebug)
                    throw new IllegalArgumentException("Platform cannot be null");
            } else {
                this.platform = platform;
            }
            return this;
        }

        @Override
        public ApolloAnalyticsUtil finishInit() {
            // Points the upload URLs at the stored token, or at a fresh random one that is not
            // saved here; startSession later loads or saves its own token. The URLs are set before
            // the instance is built.
            SharedPreferences sharedPrefs = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
            String token = sharedPrefs.getString(TOKEN_PATH, String.valueOf(new Random().nextLong()));
            setAnalyticsURL(token);
            instance = new ApolloAnalyticsUtil(this.flurryId, this.useLuna, this.context, this.isDebug, this.singleActivity, this.platform, this.gdprHelper);
            // Registers the collected modifiers on the new instance once it exists.
            for (AnalyticsEventModifier modifier : eventModifiers) {
                instance.addEventModifier(modifier);
            }
            for (AnalyticsHeaderModifier modifier : headerModifiers) {
                instance.addHeaderModifier(modifier);
            }
            return (ApolloAnalyticsUtil) instance;
        }

        @Override
        public ApolloAnalyticsUtil.Builder withGoogleAnalytics(String id) {
            // no-op
            return this;
        }

        @Override
        @Deprecated
        public Builder withRetention(int[] hours) {
            // no-op
            return this;
        }

    }

    /**
     * Sends the JSON body in the background and turns the HTTP result into a single success flag.
     */
    private class CheckEventAsync extends AsyncTask<Void, Void, Boolean> {

        HttpURLConnection httpCon;
        String out;
        Listener listener;

        CheckEventAsync(HttpURLConnection httpCon, String out, Listener listener) {
            this.httpCon = httpCon;
            this.out = out;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean wasSuccessful = false;
            try {
                OutputStreamWriter writer = new OutputStreamWriter(
                        httpCon.getOutputStream());
                writer.write(out);
                writer.close();

                int responseCode = httpCon.getResponseCode();
                String responseMessage = httpCon.getResponseMessage();
                // Success needs status 200 and a status message of exactly "OK"; any IOException
                // while writing or reading leaves the flag false.
                wasSuccessful = (HttpURLConnection.HTTP_OK == responseCode) && responseMessage.equals("OK");
            } catch (IOException e) {
                // reported as a failure
            } finally {
                httpCon.disconnect();
            }
            return wasSuccessful;
        }

        /**
         * Runs on the main thread, so listener callbacks can touch the UI.
         */
        @Override
        protected void onPostExecute(Boolean wasSuccessful) {
            if (wasSuccessful)
                listener.onSuccess();
            else
                listener.onError();
        }
    }

}
