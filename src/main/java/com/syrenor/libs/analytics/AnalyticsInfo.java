package com.syrenor.libs.analytics;

/**
 * The install information {@link AnalyticsManager#getInfo(AnalyticsInfo)} answers.
 */
public enum AnalyticsInfo {
    IS_FRESH_INSTALL,
    SESSION_COUNT,
    FIRST_INSTALL_APP_VERSION
}
