/*
 * Persists subscription bookkeeping in one SharedPreferences file under three keys: a JSON map
 * from id to expiration time, a JSON map from item id to last verification time, and an int hash
 * of the developer payload. A single process-wide instance is created by Init and returned by
 * getInstance, which throws until Init has run; destroy clears it so the next Init builds a new
 * one. Each JSON map is read, changed and written back as one whole string.
 */
package com.syrenor.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.core.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionCache {
    private static final String BILLING_SUBS_CACHE_PREFS = "com.syrenor.billing.subscache";
    private static final String SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES = "gbset";
    private static final String SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP = "gbslvt";
    private static final String SHARED_PREFS_KEY_SUBS_PAYLOAD = "gbsp";

    public static SubscriptionCache instance;

    private final boolean debug;

    private SharedPreferences sharedPreferences;

    private SubscriptionCache(SharedPreferences sharedPreferences, boolean isDebug) {
        this.sharedPreferences = sharedPreferences;
        debug = isDebug;
    }

    /**
     * Later calls return the existing instance and ignore their context and debug flag; mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static SubscriptionCache Init(Context context, boolean isDebug) {
        if (SubscriptionCache.instance != null) {
            return SubscriptionCache.instance;
        }

        SubscriptionCache.instance =
                new SubscriptionCache(context.getSharedPreferences(BILLING_SUBS_CACHE_PREFS, 0),
                        isDebug);

        return SubscriptionCache.instance;
    }

    protected static void destroy() {
        instance = null;
    }

    public static SubscriptionCache getInstance() {
        if (SubscriptionCache.instance == null)
            throw new IllegalArgumentException("Must call init first!");

        return SubscriptionCache.instance;
    }

    protected void cacheSubscriptionExpirationTime(String id, long expirationDate) {
        // Zero or negative expiration dates are dropped without touching stored data.
        if (expirationDate > 0) {
            try {
                String cachedEntitlements = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
                JSONObject json = new JSONObject(cachedEntitlements);
                json.put(id, expirationDate);
                // commit writes synchronously, unlike the apply used for verification timestamps.
                sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, json.toString()).commit();
            } catch (Exception e) {
                // In debug mode a failure to read or write the map is rethrown as a
                // RuntimeException; otherwise it is only logged.
                if (debug) {
                    throw new RuntimeException(e);
                }
                Logger.warn(this, e);
            }
        }
    }

    protected long getCachedSubscriptionExpirationTime(String itemId) {
        try {
            String cachedEntitlements = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
            JSONObject json = new JSONObject(cachedEntitlements);
            // Returns 0 both for an unknown id and when the stored string cannot be parsed.
            return json.optLong(itemId, 0);
        } catch (Exception e) {
            Logger.warn(this, e);
            return 0;
        }
    }

    protected JSONObject getSubscriptionCache() throws JSONException {
        String lastVerifiedItemsJson = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}");
        return new JSONObject(lastVerifiedItemsJson);
    }

    protected boolean resetSubscriptionCacheIfNecessary(PayloadBuilder payloadBuilder) {
        boolean didReset = false;
        if (payloadBuilder != null) {
            Map<String, String> payloadMap = payloadBuilder.onPayloadRequested();

            if (payloadMap != null) {
                // The hash of the map's toString stands for its contents: the same entries in the
                // same iteration order give the same hash, so the cache is kept.
                int bundleHashCode = payloadMap.toString().hashCode();

                // A missing stored hash counts as a change, so the first call with a non-null
                // payload always resets and returns true.
                if (!sharedPreferences.contains(SHARED_PREFS_KEY_SUBS_PAYLOAD) || sharedPreferences.getInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, 0) != bundleHashCode) {
                    // delete verified items timestamp cache when payloads differ
                    sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}").apply();

                    // store the hash of the current payload
                    sharedPreferences.edit().putInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, bundleHashCode).apply();

                    didReset = true;
                }
            }
        }
        return didReset;
    }

    protected void resetSubscriptionExpirations() {
        // Clears only expirations; verification timestamps and the payload hash are left as they
        // are.
        sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}").commit();
    }

    protected void updateLastSubscriptionVerificationTimestamp(String itemId) {
        try {
            JSONObject jsonObject = getSubscriptionCache();
            // Stores wall-clock milliseconds; if the stored map cannot be parsed the failure is
            // logged and no timestamp is saved.
            jsonObject.put(itemId, System.currentTimeMillis());
            sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, jsonObject.toString()).apply();
        } catch (Exception e) {
            Logger.warn(this, e);
        }
    }
}
