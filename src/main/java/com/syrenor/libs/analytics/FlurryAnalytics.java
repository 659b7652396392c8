package com.syrenor.libs.analytics;

import android.app.Activity;

import com.flurry.android.Consent;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConsent;
import com.syrenor.libs.core.Logger;
import com.syrenor.libs.gdpr.GDPRHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The Flurry provider. Flurry is built at the first session start, with the user's GDPR consent.
 */
public class FlurryAnalytics implements AnalyticsProvider {
    private final String apiKey;
    private final GDPRHelper gdprHelper;
    private boolean built;

    public FlurryAnalytics(String apiKey, GDPRHelper gdprHelper) {
        this.apiKey = apiKey;
        this.gdprHelper = gdprHelper;
    }

    @Override
    public void startSession(Activity activity) {
        if (!built) {
            new FlurryAgent.Builder()
                    .withLogEnabled(Logger.isEnabled())
                    .withConsent(consent())
                    .build(activity.getApplicationContext(), apiKey);
            built = true;
        }
        FlurryAgent.onStartSession(activity);
    }

    @Override
    public void endSession(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    @Override
    public void sendEvent(String event, Map<String, String> attributes) {
        if (attributes == null) {
            FlurryAgent.logEvent(event);
        } else {
            FlurryAgent.logEvent(event, attributes);
        }
    }

    /**
     * Screens are logged as events named by the screen.
     */
    @Override
    public void trackScreen(String screen) {
        FlurryAgent.logEvent(screen);
    }

    @Override
    public void setValueForIdentifier(String key, String value) {
        FlurryAgent.UserProperties.set(key, value);
    }

    /**
     * Gives Flurry the helper's current consent, once Flurry is built.
     */
    void updateConsent() {
        if (built) {
            FlurryAgent.updateFlurryConsent(consent());
        }
    }

    /**
     * No IAB consent string is kept, so the user counts as in GDPR scope while consent is still to
     * be asked.
     */
    private Consent consent() {
        return new FlurryConsent(gdprHelper.shouldAskForConsent(), new HashMap<String, String>());
    }
}
