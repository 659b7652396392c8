package com.syrenor.libs.gdpr;

/**
 * Listens to the consent state of a {@link GDPRHelper}.
 */
public interface OnShouldAskForConsentListener {
    /**
     * @param value true when the app should ask the user for consent
     */
    void shouldAskForConsentUpdated(boolean value);

    /**
     * @param consent the current consent status
     */
    void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus consent);
}
