/*
 * Static client for the push server's HTTP API, used to register a device token and to ask the
 * server to push a named message to a user. Each sync method formats a URL from a staging or
 * production base, chosen by the debug flag, and builds a JSON body. It posts the body with basic
 * auth and reports success only for one expected status code. The async variants queue the sync
 * call on one shared single-thread executor and discard its result.
 */
package com.syrenor.libs.notifications;

import android.content.Context;

import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.core.Cipher;
import com.syrenor.libs.core.DeviceInfoRetriever;
import com.syrenor.libs.core.Logger;
import com.syrenor.libs.secnet.client.HttpRequest;
import com.syrenor.libs.secnet.client.HttpResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class NotificationApi {

    /**
     * A single worker means queued registrations and pushes run one at a time, in the order they
     * were submitted.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    static boolean registerTokenSync(final String gcmToken, final String userId, final List<String> optOuts, final String gcmAppName, final Context context, final boolean debug) {
        Logger.log(NotificationApi.class, "Registering on Orbit");
        String urlPath = "%sapps/%s/notifiers/gcm/device";
        String urlBase = getBaseUrl(debug);
        // The base ends in a slash, so app name "demo" gives the base followed by
        // "apps/demo/notifiers/gcm/device".
        String url = String.format(Locale.US, urlPath, urlBase, gcmAppName);
        JSONObject body = new JSONObject();
        try {
            body.put("token", gcmToken);
            body.put("build_n", DeviceInfoRetriever.getAppVersionCode(context));
            body.put("user_id", userId);
            // A null list leaves out the opt_out key instead of sending an empty array.
            if (optOuts != null) {
                body.put("opt_out", new JSONArray(optOuts));
            }
            body.put("locale", DeviceInfoRetriever.getLanguageCode());
            body.put("region", DeviceInfoRetriever.getRegionCode());
            body.put("tz", DeviceInfoRetriever.getRegionTimezone());
            body.put("fiu", AnalyticsInfoRetriever.getFirstInstallId(context));
            body.put("adid", AnalyticsInfoRetriever.getAdvertisingId(context));
        } catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }
        HttpResponse response = HttpRequest.create(context)
                .withUrl(url)
                .withContentType("application/json")
                .withBody(body)
                .withBasicAuth(getAuthUser(debug), getAuthPass(debug))
                .post();
        // Registration counts as done only on 200; any other status returns false.
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            Logger.log(NotificationApi.class, "Successfully registered on Orbit server");
            return true;
        } else {
            Logger.warn(NotificationApi.class, "Couldn't register on Orbit server (response=%d)", response.getStatusCode());
            return false;
        }
    }

    /**
     * The caller gets no result; failures show only in the log.
     */
    static void registerTokenAsync(final String gcmToken, final String userId, final List<String> optOuts, final String gcmAppName, final Context context, final boolean debug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                registerTokenSync(gcmToken, userId, optOuts, gcmAppName, context, debug);
            }
        });
    }

    static boolean sendPushSync(final String toUserId, final String messageName, Map<String, String> messageParams, final String gcmAppName, final Context context, final boolean debug) {
        Logger.log(NotificationApi.class, "Registering on Orbit");
        String urlPath = "%sapps/%s/users/%s/notifications";
        String urlBase = getBaseUrl(debug);
        String url = String.format(Locale.US, urlPath, urlBase, gcmAppName, toUserId);
        // Null params become an empty map, so the body always carries a params object:
        // {"notification":{"message":{"name":…,"params":{}}}}.
        if (messageParams == null) {
            messageParams = new HashMap<>();
        }
        JSONObject body = new JSONObject();
        try {
            JSONObject message = new JSONObject();
            message.put("name", messageName);
            message.put("params", new JSONObject(messageParams));
            JSONObject notification = new JSONObject();
            notification.put("message", message);
            body.put("notification", notification);
        } catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }
        HttpResponse response = HttpRequest.create(context)
                .withUrl(url)
                .withContentType("application/json")
                .withBody(body)
                .withBasicAuth(getAuthUser(debug), getAuthPass(debug))
                .post();
        // Push requests expect 202 Accepted, not the 200 that registration expects.
        if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
            Logger.log(NotificationApi.class, "Successfully sent push notification");
            return true;
        } else {
            Logger.warn(NotificationApi.class, "Couldn't send push notification (response=%d)", response.getStatusCode());
            return false;
        }
    }

    /**
     * Returns immediately; the outcome is only logged by sendPushSync.
     */
    static void sendPushAsync(final String toUserId, final String messageName, final Map<String, String> messageParams, final String gcmAppName, final Context context, final boolean debug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                sendPushSync(toUserId, messageName, messageParams, gcmAppName, context, debug);
            }
        });
    }

    /**
     * The basic-auth user and password are kept encrypted and decrypted with Cipher on every
     * request; getAuthPass picks one of two values by the debug flag.
     */
    private static String getAuthUser(boolean debug) {
        return Cipher.decrypt("beHkziKiiyjkFUAfpWIlDA==");
    }

    private static String getAuthPass(boolean debug) {
        return debug
                ? Cipher.decrypt("g3wCM+rTUzbyNq4bD0uogFMFkaJ0q5rLM8BzdR6m2UTUY/FUOnqXtwrYJz0Tn0vF")
                : Cipher.decrypt("zja+Uwo8X7l+bKGVFcE+Sb8OOZ24iiYxrr+RqcqHbTVeY9q3gZhO+ToV/pbaY/Po");
    }

    /**
     * Both bases end in a slash, which the URL formats in this class rely on.
     */
    private static String getBaseUrl(boolean debug) {
        return debug ? "https://push-api.staging.orbit.example/" : "https://push-api.orbit.example/";
    }
}
