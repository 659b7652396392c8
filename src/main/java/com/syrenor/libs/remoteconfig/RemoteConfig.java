package com.syrenor.libs.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syrenor.libs.core.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the config payload fetched from the remote config server (stored across launches), updates
 * it at start and then every interval, and answers each key as an object of the class of the
 * default defined for it. Create it with {@link RemoteConfigBuilder}.
 */
public class RemoteConfig {
    private static final String PREFERENCES = "com.syrenor.libs.remoteconfig";
    private static final String PAYLOAD_KEY = "payload";

    private final Context             context;
    private final SharedPreferences   preferences;
    private final Handler             mainHandler = new Handler(Looper.getMainLooper());
    private final List<UpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> defaultValues = new HashMap<>();
    private final Gson                gson = new Gson();
    private boolean                   debug;
    private String                    payload;

    public RemoteConfig(Context context, final long updateIntervalMillis, final boolean passiveMode) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.payload = preferences.getString(PAYLOAD_KEY, null);

        // Posted, so the first update runs after the builder has applied debug and the listener.
        // In passive mode there is no timer: only this first update runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                update();
                if (!passiveMode) {
                    mainHandler.postDelayed(this, updateIntervalMillis);
                }
            }
        });
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void registerListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public boolean hasDefaultValue(String key) {
        return defaultValues.containsKey(key);
    }

    public void defineDefaultValue(String key, Object value) {
        defaultValues.put(key, value);
    }

    /**
     * @return the payload's value for the key as the class of its default, or the default when
     * the payload lacks the key (or nothing was fetched yet). An object value is laid over the
     * default: members that the payload lacks keep the default's values.
     */
    public Object getData(String key) {
        Object defaultValue = defaultValues.get(key);
        if (payload != null && defaultValue != null) {
            JsonElement value = JsonParser.parseString(payload).getAsJsonObject().get(key);
            if (value != null) {
                JsonElement merged = gson.toJsonTree(defaultValue);
                if (value.isJsonObject() && merged.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
                        merged.getAsJsonObject().add(member.getKey(), member.getValue());
                    }
                    value = merged;
                }
                return gson.fromJson(value, defaultValue.getClass());
            }
        }
        return defaultValue;
    }

    private void update() {
        Logger.log(this, "Updating remote config");
        for (UpdateListener listener : listeners) {
            listener.onUpdateStarted();
        }

        new RemoteConfigOnlineSource(context, null, debug).retrieve(new RemoteConfigSource.Listener() {
            @Override
            public void onSuccess(String newPayload) {
                if (newPayload.equals(payload)) {
                    for (UpdateListener listener : listeners) {
                        listener.onUpdateUnnecessary();
                    }
                    return;
                }
                try {
                    // Only a JSON object is kept as the payload.
                    JsonParser.parseString(newPayload).getAsJsonObject();
                } catch (RuntimeException e) {
                    onError(e);
                    return;
                }
                payload = newPayload;
                preferences.edit().putString(PAYLOAD_KEY, payload).apply();
                for (UpdateListener listener : listeners) {
                    listener.onUpdateFinished();
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.warn(RemoteConfig.this, e);
                for (UpdateListener listener : listeners) {
                    listener.onUpdateFailed();
                }
            }
        });
    }
}
