/*
 * Bridges a GDPRHelper to Unity. Init builds one shared helper whose listeners forward consent
 * events as string messages to the Unity object named by TARGET_CLASS, then attaches
 * GDPRHelperFragment, whose onStart passes each activity start to that helper. The static access
 * methods use the same instance without a null check, so Init must run before any of them.
 */
package com.syrenor.libs.gdpr.unity;

import android.app.Activity;

import com.syrenor.libs.core.Logger;
import com.syrenor.libs.gdpr.GDPRHelper;
import com.syrenor.libs.gdpr.OnConsentResolvedCallback;
import com.syrenor.libs.gdpr.OnShouldAskForConsentListener;
import com.unity3d.player.UnityPlayer;

/**
 * Wraps an instance of the GDPRHelper to bridge with Unity3D app
 */
public class GDPRHelperWrapper {
    public static final String TARGET_CLASS = "AndroidGDPRHelperBinding";
    /**
     * Set only by Init; GDPRHelperFragment skips forwarding while it is null.
     */
    public static GDPRHelper instance;

    /**
     * Initializes the GDPR Helper
     * @param activity the activity the helper is bound to
     */
    public static void Init(Activity activity) {
        // A repeated Init keeps the first helper and its listeners and only logs a warning.
        if (instance != null) {
            Logger.warn(GDPRHelperWrapper.class, "Already initialized");
            return;
        }

        // Send "ConsentStatus Updated" event to Unity
        OnShouldAskForConsentListener consentStatusUpdatedListener = new OnShouldAskForConsentListener() {

            @Override
            public void shouldAskForConsentUpdated(boolean value) {
                // Unity messages carry text, so booleans go as "true" or "false" and consent
                // statuses as their getValue integer in decimal.
                UnityPlayer.UnitySendMessage(TARGET_CLASS, "OnShouldAskForConsentUpdated", Boolean.toString(value));
            }

            @Override
            public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus consent) {
                UnityPlayer.UnitySendMessage(TARGET_CLASS, "OnGDPRConsentStatusUpdated", Integer.toString(consent.getValue()));
            }
        };

        OnConsentResolvedCallback onConsentResolvedCallback = new OnConsentResolvedCallback() {

            @Override
            public void onConsentResolved(GDPRHelper.ConsentStatus consent) {
                UnityPlayer.UnitySendMessage(TARGET_CLASS, "OnConsentResolved", Integer.toString(consent.getValue()));
            }
        };

        GDPRHelper.Builder builder = new GDPRHelper.Builder(activity);
        builder.addListener(consentStatusUpdatedListener);
        builder.addOnConsentResolvedCallback(onConsentResolvedCallback);

        // Assigned before the fragment is attached, so the fragment's onStart finds the helper
        // already set.
        instance = builder.build();
        GDPRHelperFragment.attach(activity);
    }

    /*
     * GDPRHelper access methods
     */

    public static void grantConsent() {
        instance.grantConsent();
    }

    public static boolean shouldAskForConsent() {
        return instance.shouldAskForConsent();
    }

    public static boolean userIsInGDPRCountry() {
        return instance.checkIfGDPRLocation();
    }

    public static int getCurrentConsentStatus() {
        // Same integer form that the status events send to Unity.
        return instance.getCurrentConsent().getValue();
    }
}
