package com.syrenor.libs.analytics;

/**
 * Use {@link AnalyticsListener} instead
 */
@Deprecated
public interface AnalyticsSessionListener {
    void onSessionStarted();

    void onSessionEnded();
}
