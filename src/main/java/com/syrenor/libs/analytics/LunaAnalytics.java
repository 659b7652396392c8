package com.syrenor.libs.analytics;

import android.app.Activity;

import com.localytics.android.LunaClient;
import com.localytics.android.SupportedPlatforms;

import java.util.HashMap;
import java.util.Map;

/**
 * The Luna provider. Its client is made at the first session start; each session end uploads what
 * was tagged, with the manager's header. Identifiers set before that are kept for the client.
 */
public class LunaAnalytics implements AnalyticsProvider {
    private final SupportedPlatforms platform;
    private LunaClient client;
    private final Map<String, String> identifiers = new HashMap<>();

    /**
     * @param singleActivity not needed here: the manager already counts sessions across activities
     */
    public LunaAnalytics(boolean singleActivity, SupportedPlatforms platform) {
        this.platform = platform;
    }

    @Override
    public void startSession(Activity activity) {
        if (client == null) {
            client = new LunaClient(activity, platform);
            for (Map.Entry<String, String> identifier : identifiers.entrySet()) {
                client.setIdentifier(identifier.getKey(), identifier.getValue());
            }
        }
        client.open();
    }

    @Override
    public void endSession(Activity activity) {
        if (client == null) {
            return;
        }
        client.close();
        client.upload(AnalyticsManager.getInstance().createHeader());
    }

    @Override
    public void sendEvent(String event, Map<String, String> attributes) {
        client.tagEvent(event, attributes);
    }

    @Override
    public void trackScreen(String screen) {
        if (client == null) {
            throw new IllegalStateException("No Luna session was started yet");
        }
        client.tagScreen(screen);
    }

    @Override
    public void setValueForIdentifier(String key, String value) {
        if (client == null) {
            identifiers.put(key, value);
        } else {
            client.setIdentifier(key, value);
        }
    }
}
