package com.syrenor.libs.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks the user's GDPR consent: whether it must be asked (user in the EU/EEA or the UK) and whether it was granted.
 * The grant is stored and lasts across launches.
 */
public class GDPRHelper {
    private static final String PREFS_NAME = "com.syrenor.libs.gdpr";
    private static final String KEY_CONSENT = "consent_status";

    // EU member states, the other EEA countries (IS, LI, NO) and the UK
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    public enum ConsentStatus {
        UNKNOWN(0),
        GRANTED(1);

        private final int value;

        ConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final SharedPreferences preferences;
    private final List<OnShouldAskForConsentListener> listeners = new ArrayList<>();
    private final List<OnConsentResolvedCallback> resolvedCallbacks = new ArrayList<>();

    private GDPRHelper(Activity activity) {
        preferences = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addListener(OnShouldAskForConsentListener listener) {
        listeners.add(listener);
    }

    /**
     * @return true when the user's locale country is in the EU/EEA or the UK
     */
    public boolean checkIfGDPRLocation() {
        return GDPR_COUNTRIES.contains(Localization.getLocaleCountry().toUpperCase());
    }

    /**
     * @return GRANTED when consent was granted or is not required here, UNKNOWN otherwise
     */
    public ConsentStatus getCurrentConsent() {
        if (!checkIfGDPRLocation()) {
            return ConsentStatus.GRANTED;
        }
        return preferences.getInt(KEY_CONSENT, ConsentStatus.UNKNOWN.getValue()) == ConsentStatus.GRANTED.getValue()
                ? ConsentStatus.GRANTED : ConsentStatus.UNKNOWN;
    }

    public boolean shouldAskForConsent() {
        return getCurrentConsent() != ConsentStatus.GRANTED;
    }

    /**
     * Stores the user's grant and tells the listeners.
     */
    public void grantConsent() {
        Logger.log(this, "Consent granted");
        preferences.edit().putInt(KEY_CONSENT, ConsentStatus.GRANTED.getValue()).apply();
        notifyListeners();
    }

    /**
     * Re-evaluates the consent when the activity starts and tells the listeners.
     * @param activity the started activity
     */
    public void onActivityStart(Activity activity) {
        Logger.log(this, "Activity started: %s", activity);
        notifyListeners();
    }

    private void notifyListeners() {
        ConsentStatus consent = getCurrentConsent();
        boolean shouldAsk = shouldAskForConsent();
        for (OnShouldAskForConsentListener listener : new ArrayList<>(listeners)) {
            listener.gdprConsentStatusUpdated(consent);
            listener.shouldAskForConsentUpdated(shouldAsk);
        }
        if (!shouldAsk) {
            for (OnConsentResolvedCallback callback : new ArrayList<>(resolvedCallbacks)) {
                callback.onConsentResolved(consent);
            }
        }
    }

    public static class Builder {
        private final GDPRHelper helper;

        public Builder(Activity activity) {
            helper = new GDPRHelper(activity);
        }

        public Builder addListener(OnShouldAskForConsentListener listener) {
            helper.addListener(listener);
            return this;
        }

        public Builder addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
            helper.resolvedCallbacks.add(callback);
            return this;
        }

        public GDPRHelper build() {
            return helper;
        }
    }
}
