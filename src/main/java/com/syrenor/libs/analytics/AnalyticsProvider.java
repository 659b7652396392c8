package com.syrenor.libs.analytics;

import android.app.Activity;

import java.util.Map;

/**
 * One analytics service that the {@link AnalyticsManager} fans sessions, events, screens and
 * identifiers out to.
 */
public interface AnalyticsProvider {
    void startSession(Activity activity);

    void endSession(Activity activity);

    void sendEvent(String event, Map<String, String> attributes);

    void trackScreen(String screen);

    void setValueForIdentifier(String key, String value);
}
