package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Hears the session starts and ends and every event posted to the {@link AnalyticsManager}.
 */
public interface AnalyticsListener {
    void onSessionStarted();

    void onSessionEnded();

    /**
     * @param once true when posted through sendEventOnce
     */
    void onEventPosted(String event, Map<String, String> attributes, boolean once);
}
