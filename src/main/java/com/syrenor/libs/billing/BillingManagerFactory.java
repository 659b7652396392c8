/*
 * Turns a BillingManagerSettings into the store-specific IBilling implementation, choosing by the
 * settings' type. createBillingManager is the only public entry point. Each private helper reads
 * the context, product list, analytics and listener from the settings. The Google and CafeBazaar
 * helpers also pull the receipt verifier, SKU whitelist and custom player id provider out of the
 * untyped property map. The settings must be fully populated, listener included, before the call,
 * because each store object receives them at construction.
 */
package com.syrenor.libs.billing;

import android.os.AsyncTask;

import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.billing.amazon.AmazonBilling;
import com.syrenor.libs.billing.cafebazaar.CafeBazaarBilling;
import com.syrenor.libs.billing.google.GoogleBillingV3;
import com.syrenor.libs.billing.google.ReceiptVerifierServer;
import com.syrenor.libs.core.DeviceInfoRetriever;

import java.util.List;

public class BillingManagerFactory {


    /**
     * Amazon takes only the context, product list, analytics and listener; any public key,
     * whitelist or receipt verifier stored in the settings is not passed on here.
     */
    private static IBilling createAmazonBillingManager(final BillingManagerSettings billingManagerSettings) {
        return new AmazonBilling(billingManagerSettings.getContext(),
                billingManagerSettings.getProducts(), billingManagerSettings.getBillingAnalytics(),
                billingManagerSettings.getBillingListener());
    }

    /**
     * The type must be non-null, since switching on a null enum throws NullPointerException;
     * Builder.build rules this out by checking the type first. XIAOMI has no case and, like any
     * unlisted type, returns null, which BillingManager's public methods treat as billing being
     * unavailable.
     */
    public static IBilling createBillingManager(final BillingManagerSettings billingManagerSettings) {
        switch (billingManagerSettings.getType()) {
            case GOOGLE: {
                return BillingManagerFactory.createGoogleBillingManager(billingManagerSettings);
            }
            case AMAZON: {
                return BillingManagerFactory.createAmazonBillingManager(billingManagerSettings);
            }
            case CAFEBAZAAR: {
                return BillingManagerFactory.createCafeBazaarBillingManager(billingManagerSettings);
            }
            default: {
                return null;
            }
        }
    }

    private static IBilling createCafeBazaarBillingManager(final BillingManagerSettings settings) {
        CustomPlayerIdProvider customPlayerIdProvider;
        // Properties come back as Object, so a value stored under these keys with another type
        // fails here with ClassCastException, while a key never set simply yields null.
        ReceiptVerifierServer receiptVerifier = (ReceiptVerifierServer) settings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER);
        List<String> whiteList = (List<String>) settings.getProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST);
        customPlayerIdProvider = (CustomPlayerIdProvider) settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER);
        CafeBazaarBilling cafeBazaarBilling = new CafeBazaarBilling(settings.getContext(),
                settings.getProducts(),
                settings.getPublicKey(),
                settings.getBillingAnalytics(),
                settings.getBillingListener(),
                receiptVerifier,
                whiteList,
                AnalyticsInfoRetriever.getFirstInstallId(settings.getContext()),
                customPlayerIdProvider,
                settings.isDebug());

        return cafeBazaarBilling;
    }

    private static IBilling createGoogleBillingManager(final BillingManagerSettings settings) {
        CustomPlayerIdProvider customPlayerIdProvider;
        ReceiptVerifierServer receiptVerifier = (ReceiptVerifierServer) settings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER);
        List<String> whiteList = (List<String>) settings.getProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST);
        customPlayerIdProvider = (CustomPlayerIdProvider) settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER);
        String deviceModel = DeviceInfoRetriever.getDeviceModel();

        // The first install id is read synchronously here, while the advertising id is filled in
        // later by the background task below.
        final GoogleBillingV3 googleBillingV3 = new GoogleBillingV3(settings.getContext(),
                settings.getProducts(),
                settings.getPublicKey(),
                settings.getBillingAnalytics(),
                settings.getBillingListener(),
                receiptVerifier,
                whiteList,
                AnalyticsInfoRetriever.getFirstInstallId(settings.getContext()),
                null,
                deviceModel,
                customPlayerIdProvider,
                settings.isDebug());

        // The advertising id is looked up off the calling thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on AsyncTask's shared background executor, so setAdId happens at some point
                // after this method has already returned googleBillingV3 to the caller.
                String advertisingId = AnalyticsInfoRetriever.getAdvertisingId(settings.getContext());
                googleBillingV3.setAdId(advertisingId);
            }
        });

        return googleBillingV3;
    }

    /**
     * Set through the select methods of BillingManagerSettings; the builder rejects a second
     * selection once a type is already set.
     */
    enum BillingManagerType {
        GOOGLE,
        AMAZON,
        XIAOMI,
        CAFEBAZAAR
    }


}
