package com.syrenor.libs.analytics;

import android.app.Activity;

import com.localytics.android.LunaClient;
import com.localytics.android.SupportedPlatforms;

import java.util.Map;

/**
 * The Luna provider. Its client is made at the first session start; each session end uploads what
 * was tagged, with the manager's header.
 */
public class LunaAnalytics implements AnalyticsProvider {
    private final SupportedPlatforms platform;
    private LunaClient client;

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
        }
        client.open();
    }

    @Override
    public void endSession(Activity activity) {
        client.close();
        client.upload(AnalyticsManager.getInstance().createHeader());
    }

    @Override
    public void sendEvent(String event, Map<String, String> attributes) {
        client.tagEvent(event, attributes);
    }

    @Override
    public void trackScreen(String screen) {
        client.tagScreen(screen);
    }

    @Override
    public void setValueForIdentifier(String key, String value) {
        client.setIdentifier(key, value);
    }
}
