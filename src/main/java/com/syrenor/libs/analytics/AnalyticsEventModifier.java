package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Edits the parameters of each event before it reaches the providers.
 */
public interface AnalyticsEventModifier {
    void editParameters(String eventName, Map<String, String> parameters);
}
