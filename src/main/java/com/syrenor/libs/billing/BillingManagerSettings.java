/*
 * Holds the configuration that the builder fills step by step and the factory reads once to create
 * a store implementation. Fixed fields carry the context, analytics, listener, store type and
 * debug flag. Everything store-specific goes into a string-keyed map under the constants declared
 * here, and typed getters such as getProducts and getPublicKey cast entries from that map. The
 * type starts as whatever the constructor receives, and the last select call replaces it.
 */
package com.syrenor.libs.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

class BillingManagerSettings {
    /**
     * Keys into the properties map; each value is stored as Object and must match the type that
     * the reading code casts it to.
     */
    public static final String SKU_VALIDATOR_WHITE_LIST = "skuWhiteList";
    public static final String PRODUCTS_KEY = "productsKey";
    public static final String CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider";
    public static final String APP_ID = "appId";
    public static final String PUBLIC_KEY = "publicKey";
    public static final String XIAOMI_CONSUMABLES = "xiaomiConsumables";
    public static final String XIAOMI_NON_CONSUMABLES = "xiaomiNonConsumables";
    public static final String RECEIPT_VERIFIER = "receiptVerifier";

    private Context context;
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    /**
     * Stays null until a select method runs; both the builder and the factory rely on that to tell
     * whether a store has been chosen.
     */
    private BillingManagerFactory.BillingManagerType type;
    private HashMap<String, Object> properties;
    private boolean debug;

    public BillingManagerSettings(BillingManagerFactory.BillingManagerType type, Context context) {
        this.type = type;
        this.context = context;
        this.debug = false;
        this.properties = new HashMap<>();
    }

    public BillingAnalytics getBillingAnalytics() {
        return billingAnalytics;
    }

    public void setBillingAnalytics(BillingAnalytics billingAnalytics) {
        this.billingAnalytics = billingAnalytics;
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public Context getContext() {
        return context;
    }


    /**
     * Returns null when nothing was put under PRODUCTS_KEY; otherwise it returns the same list
     * reference that was stored.
     */
    public List<String> getProducts() {
        return (List<String>) properties.get(PRODUCTS_KEY);
    }

    public Object getProperty(String propertyKey) {
        return properties.get(propertyKey);
    }

    public String getPublicKey() {
        return (String) properties.get(PUBLIC_KEY);
    }

    public BillingManagerFactory.BillingManagerType getType() {
        return type;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void putProperty(String propertyKey, Object property) {
        this.properties.put(propertyKey, property);
    }

    public void selectAmazon() {
        this.type = BillingManagerFactory.BillingManagerType.AMAZON;
    }

    public void selectCafeBazaar() {
        this.type = BillingManagerFactory.BillingManagerType.CAFEBAZAAR;
    }

    public void selectGoogle() {
        this.type = BillingManagerFactory.BillingManagerType.GOOGLE;
    }

    public void selectXiaomi() {
        this.type = BillingManagerFactory.BillingManagerType.XIAOMI;
    }
}
