package com.syrenor.libs.gdpr;

/**
 * Called once the consent no longer needs to be asked: granted, or not required in the user's country.
 */
public interface OnConsentResolvedCallback {
    void onConsentResolved(GDPRHelper.ConsentStatus consent);
}
