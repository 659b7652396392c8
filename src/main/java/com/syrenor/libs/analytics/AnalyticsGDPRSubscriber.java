package com.syrenor.libs.analytics;

import com.syrenor.libs.gdpr.GDPRHelper;
import com.syrenor.libs.gdpr.OnShouldAskForConsentListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands the consent changes of a {@link GDPRHelper} on to the providers of an
 * {@link AnalyticsManager}.
 */
public final class AnalyticsGDPRSubscriber {
    private static final Set<AnalyticsManager> subscribed =
            Collections.newSetFromMap(new WeakHashMap<AnalyticsManager, Boolean>());

    private AnalyticsGDPRSubscriber() {
    }

    /**
     * Runs at each session start; registers with the helper only the first time for a manager.
     */
    public static synchronized void subscribe(final AnalyticsManager manager, GDPRHelper gdprHelper) {
        if (!subscribed.add(manager)) {
            return;
        }
        gdprHelper.addListener(new OnShouldAskForConsentListener() {
            @Override
            public void shouldAskForConsentUpdated(boolean value) {
            }

            @Override
            public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus consent) {
                for (AnalyticsProvider provider : manager.getProviders()) {
                    if (provider instanceof FlurryAnalytics) {
                        ((FlurryAnalytics) provider).updateConsent();
                    }
                }
            }
        });
    }
}
