package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Edits the header that {@link AnalyticsManager#createHeader()} builds for each upload.
 */
public interface AnalyticsHeaderModifier {
    void editHeader(Map<String, String> header);
}
