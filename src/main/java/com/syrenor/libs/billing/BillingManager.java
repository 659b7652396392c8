package com.syrenor.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syrenor.libs.analytics.AnalyticsHeaderModifier;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.google.ApolloReceiptVerifierServer;
import com.syrenor.libs.billing.google.GoogleBillingV3;
import com.syrenor.libs.billing.google.ReceiptVerifierServer;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.billing.utils.BroadcastBillingListener;
import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facade over a single IBilling picked at build time. When billing is null, every call does
 * nothing or returns a default: null, false or an empty list. The only exceptions are the
 * Google-only setters, which throw.
 */
public class BillingManager {
    /**
     * Renaming this file or the key below drops the stored paying-user flag, which then reads as
     * false.
     */
    static final String PREFS_NAME = "bm";
    static final String PREF_PAYING_USER = "pu";
    private static BillingManager instance;
    private final IBilling billing;
    private final SharedPreferences sharedPrefs;
    private ListenersWrapper listenersWrapper;
    private boolean payingUser;

    /**
     * Runs only from Builder.build(), after the IBilling has been created.
     */
    private BillingManager(Context context, IBilling billing, Boolean payingUser, ListenersWrapper listenersWrapper) {
        this.billing = billing;
        this.sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.listenersWrapper = listenersWrapper;
        // Null means withPayingUser() was never called, so the last stored flag is kept, or false
        // if none was ever stored. A non-null value is also written to the preferences.
        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            setPayingUser(payingUser);
        }


        // Each build() replaces the static instance. Older managers keep working, but
        // getInstance() returns only the newest one.
        instance = this;
    }

    /**
     * Use this method to obtain the instance of the BillingManager. Before calling this you must already
     * have initialized it with the init(..) methods found in this class.
     *
     * @return the instance of the BillingManager
     */
    public static BillingManager getInstance() {
        // The static is read once into a local so the null check and the return see the same
        // value.
        BillingManager instance = BillingManager.instance;
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).");
        }

        return instance;
    }

    /**
     * A second call only logs a message. It still returns a fresh builder, and its build()
     * replaces the current instance.
     */
    public static synchronized Builder init(Context context) {
        if (instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }
        // An InternalBuilder is returned so callers can also set the receipt verifier.
        return new InternalBuilder(context);
    }

    /**
     * listenersWrapper is never null here, because build() refuses to run without a listener. A
     * null listener is logged and ignored.
     */
    public void addListener(BillingListener listener) {
        listenersWrapper.add(listener);
    }

    /**
     * Checks with the wrapper if the current device has Google Play installed and working. You should call this method before offering
     * products and showing the Google Payments UI to the user.
     */
    public boolean checkIfBillingIsAvailable() {
        // billing is null when the factory has no case for the selected provider.
        if (billing != null)
            return billing.checkIfBillingIsAvailable();
        else {
            return false;
        }
    }

    /**
     * This method is used to do a consumption request of a previous purchase. Purchases have a receipt that the developer
     * must acknowledge or at some point in the future Google will return the user's money (including yours).
     *
     * @param sku the product id of the purchase to consume
     */
    public void consumeProduct(String sku) {
        if (billing != null) {
            // The sku is passed as-is. A null or unknown sku is left to the IBilling to handle.
            billing.consumeProduct(new ConsumeOperation(sku));
        }
    }

    /**
     * Use this method to obtain your product loaded from the store. Note that this method depends on the store request
     * to succeed, and will not always return data immediately. Depending on your implementation you should listen to
     * {@link BillingListener#onPurchasesUpdateFinished(boolean)} and
     * {@link BillingListener#onProductsUpdateFinished(boolean)}.
     *
     * @param sku The product id ("sku") of the desired product as defined in the Google Dashboard.
     * @return the sku product populated by the store if and when the request as completed.
     */
    public ProductInfo getProduct(String sku) {
        if (billing != null)
            return billing.getProduct(sku);
        else {
            return null;
        }
    }

    /**
     * Use this method to obtain your products list loaded from the store. Note that this method depends on the store
     * request
     * to succeed, and will not always return data immediately. Depending on your implementation you should listen to
     * {@link BillingListener#onProductsUpdateFinished(boolean)}.
     *
     * @return the sku products populated by the store if and when the request as completed.
     */
    public List<ProductInfo> getProductsList() {
        if (billing != null)
            return billing.getProductsList();
        else {
            // An empty list rather than null, so callers can iterate without a check.
            return new ArrayList<>();
        }
    }

    /**
     * Use this method to obtain your purchase loaded from the store. Note that this method depends on the store request
     * to succeed, and will not always return data immediately. Depending on your implementation you should listen to
     * {@link BillingListener#onPurchasesUpdateFinished(boolean)}.
     *
     * @param sku The product id ("sku") of the desired product as defined in the Google Dashboard.
     * @return the sku product populated by the store if and when the request as completed.
     */
    public PurchaseInfo getPurchase(String sku) {
        if (billing != null)
            return billing.getPurchase(sku);
        else {
            return null;
        }
    }

    /**
     * Use this method to obtain your purchases list loaded from the store. Note that this method depends on the store
     * request
     * to succeed, and will not always return data immediately. Depending on your implementation you should listen to
     * {@link BillingListener#onPurchasesUpdateFinished(boolean)}.
     *
     * @return the sku products populated by the store if and when the request as completed.
     */
    public List<PurchaseInfo> getPurchases() {
        if (billing != null)
            return billing.getPurchases();
        else {
            return new ArrayList<>();
        }
    }

    /**
     * This method should be used when the user wants to make a purchase. Calling this will trigger a request
     * to the wrapper and if successful it will generate a popup on screen asking for the user's confirmation.
     * The purchase will be complete once the activity's {@link Activity#onActivityResult(int, int, Intent)}
     * method is called with the result.
     *
     * @param sku      The desired product id ("sku") as defined in the Google Dashboard.
     * @param activity The activity who will receive the response callback {@link Activity#onActivityResult(int, int, Intent)}.
     */
    public void requestPurchase(String sku, Activity activity) {
        if (billing != null)
            this.billing.requestPurchase(sku, activity);
    }

    /**
     * This method should be used when the user wants to make a purchase. Calling this will trigger a request
     * to the wrapper and if successful it will generate a popup on screen asking for the user's confirmation.
     * The purchase will be complete once the activity's {@link Activity#onActivityResult(int, int, Intent)}
     * method is called with the result.
     *
     * @param sku           The desired product id ("sku") as defined in the Google Dashboard.
     * @param activity      The activity who will receive the response callback {@link Activity#onActivityResult(int,
     *                      int, Intent)}.
     * @param verifiableObj A verifiable object, something the user can only get once he has paid for the product you
     *                      want to sell. For
     *                      instance, and entitlement from ads providers.
     *                      Usually developers use userId to run mapping in the server side.
     * @param extraData     Any extra parameters that the marketplace may send in the purchase flows callbacks.
     */
    public void requestPurchase(String sku, Activity activity, String verifiableObj,
                                Map<String, String> extraData) {
        if (billing != null)
            this.billing.requestPurchase(sku, activity, verifiableObj, extraData);
    }

    /**
     * This method should be used when the user wants to subscribe to a product. Calling this will trigger a request
     * to the wrapper and if successful it will generate a popup on screen asking for the user's confirmation.
     * The subscription will be complete once the activity's {@link Activity#onActivityResult(int, int, Intent)}
     * method is called with the result.
     *
     * @param sku      The desired product id ("sku") as defined in the Google Dashboard.
     * @param activity The activity who will receive the response callback {@link Activity#onActivityResult(int, int,
     *                 Intent)}.
     */
    public void requestSubscription(String sku, Activity activity) {
        if (billing != null)
            this.billing.requestSubscription(sku, activity);
    }

    /**
     * This method should be used when the user wants to subscribe to a product. Calling this will trigger a request
     * to the wrapper and if successful it will generate a popup on screen asking for the user's confirmation.
     * The subscription will be complete once the activity's {@link Activity#onActivityResult(int, int, Intent)}
     * method is called with the result.
     *
     * @param sku           Subscription product Id (AKA SKU)
     * @param activity      Callback
     * @param verifiableObj A verifiable object, something the user can only get once he has paid for the product you
     *                      want to sell. For
     *                      example, and entitlement from ads providers.
     *                      Usually developers use userId to run mapping in the server side.
     * @param extraData     Any extra parameters that the marketplace may send in the purchase flows callbacks.
     */
    public void requestSubscription(String sku, Activity activity, String verifiableObj,
                                    Map<String, String> extraData) {
        requestSubscription(sku, activity, verifiableObj, extraData, null);
    }

    /**
     * See {@link BillingManager#requestSubscription(String, Activity, String, Map)}
     *
     * @param oldSkus Old Subscriptions Ids (SKUs)
     */
    public void requestSubscription(String sku, Activity activity, String verifiableObj,
                                    Map<String, String> extraData, String[] oldSkus) {
        if (billing != null)
            this.billing.requestSubscription(sku, activity, verifiableObj, extraData,
                    oldSkus);
    }

    /**
     * This method is used to reset the local subscriptions expirations dates. This method should be used after a login with the user's Facebook or Google account, or on the app's boot process. In
     * order to update this value you need to have a proper connection to a backend that does receipt validation.
     */
    public void resetSubscriptionExpirations() {
        Logger.log(this, "Checking null");
        if (billing != null) {
            Logger.log(this, "Calling reset subscription NOT NULL");
            this.billing.resetSubscriptionExpirations();
        }
    }

    /**
     * Set an object that will give us the custom player identifiers.
     *
     * @param customPlayerIdProvider used to get the custom player identifiers
     */
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        // Only the Google billing takes a provider after build. CafeBazaar receives it only
        // through Builder.withCustomPlayerId(). This also throws when billing is null.
        if (billing instanceof GoogleBillingV3) {
            ((GoogleBillingV3) billing).setCustomPlayerIdProvider(customPlayerIdProvider);
        } else {
            throw new UnsupportedOperationException("The custom player id feature only works with Google");
        }
    }

    /**
     * Stores whether the user is a paying user and persists the value in the shared preferences.
     */
    public void setPayingUser(boolean payingUser) {
        this.payingUser = payingUser;
        // The field changes first, so isPayingUser() and the analytics header see the new value at
        // once. apply() writes to disk asynchronously.
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply();
    }

    /**
     * This method is used in order to edit the developer's payload state. The payload is part of the purchase
     * flow and will be a JSON object in string format containing relevant information that the developer may want to
     * tag the purchase with.
     * For example, it can be the player category the developer wants to use for this purchase. This method should be
     * used to edit that payload in a stateful way. You should freshly initialize any objects that the builder method
     * must use if required.
     *
     * @param developerPayloadBuilder an object that expects calls to the {@link PayloadBuilder#build()} method and uses
     *                                it to edit the payload state.
     */
    public void setPayloadBuilder(PayloadBuilder developerPayloadBuilder) {
        // Throws for any non-Google billing, including a null one. Builder.build() checks the
        // provider type before calling this.
        if (billing instanceof GoogleBillingV3) {
            ((GoogleBillingV3) billing).setPayloadBuilder(developerPayloadBuilder);
        } else {
            throw new UnsupportedOperationException("The custom payload feature only works with Google");
        }
    }

    /**
     * Request a product list update to the store. This call doesn't receive any parameters be default. However it is important to
     * note the user can't see product data without this call, not even their pricing. Therefore make sure to call this method as
     * soon as possible and at least one, at the start of your application.
     * Subsequent calls after the initial call should only be done if an update is required, such as a price update or DOWNLOADING a new
     * previously un-unseen product.
     */
    public void updateProductsList() {
        if (billing != null)
            this.billing.updateProductsList();
    }

    /**
     * Request a pruchase list update to the store. This call doesn't receive any parameters by default. However it is important to
     * note the user can't see purchase data without this call, not even purchase receipts, consumed items, etc. Make sure to call this method as
     * soon as possible and then make sure to keep calling it so you can stay updated. The store will limit this call's number of requests over time so you
     * aren't able to spam it.
     */
    public void updatePurchasesList() {
        if (billing != null)
            this.billing.updatePurchasesList();
    }

    /**
     * This method must be called when your activity receives a call to {@link Activity#onActivityResult(int, int,
     * Intent)}
     * so that the wrapper signals {@link Activity#onActivityResult(int, int, Intent)} that the purchase has
     * been completed. Failing to call this will result in an inconsistent
     * state in the purchase process.
     */
    public void handleActivityResult(int requestCode, int responseCode, Intent data) {
        if (billing != null)
            billing.handleActivityResult(requestCode, responseCode, data);
    }

    /**
     * Read again every time the analytics header is edited, so changes made after build still
     * reach analytics.
     */
    public boolean isPayingUser() {
        return payingUser;
    }

    /**
     * This method should be called when the app will no longer need a BillingManager. This will properly close connections and terminate
     * any threads are required because the BillingManager is cheap to construct but not so cheap to hold on to.
     */
    public void onDestroy() {
        // Any exception from the billing teardown is swallowed, so onDestroy() never throws to the
        // caller.
        if (billing != null)
            try {
                billing.onDestroy();
            } catch (Exception e) {
            }
    }

    /**
     * Returns false for null or for a listener that was never added.
     */
    public boolean removeListener(BillingListener listener) {
        return listenersWrapper.remove(listener);
    }

    /**
     * Fans each callback out to every registered listener. The HashSet keeps one copy of equal
     * listeners and calls them in no set order. A listener that adds or removes listeners from
     * inside a callback makes the loop throw ConcurrentModificationException.
     */
    private static class ListenersWrapper implements BillingListener {

        private final Set<BillingListener> listeners = new HashSet<>();

        private void add(BillingListener listener) {
            if (listener == null) {
                Logger.log(this, "Tried to add a null listener");
            } else {
                this.listeners.add(listener);
            }
        }

        private boolean remove(BillingListener listener) {
            // Reports true only when something was actually removed.
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
                return true;
            }
            return false;
        }

        @Override
        public void onBillingStarted(boolean isStarted) {
            for (BillingListener listener : listeners) {
                listener.onBillingStarted(isStarted);
            }
        }

        @Override
        public void onCancelProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onCancelProduct(sku);
            }
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) {
            for (BillingListener listener : listeners) {
                listener.onConsumeFinished(consumeInfo, success);
            }
        }

        @Override
        public void onException(Exception e) {
            for (BillingListener listener : listeners) {
                listener.onException(e);
            }
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {
            for (BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchaseInfo, purchaseResult);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onRefundProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onRefundProduct(sku);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            for (BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }


    }

    /**
     * Collects settings for one BillingManager. build() requires exactly one provider, at least
     * one listener and an AnalyticsManager.
     */
    public static class Builder {
        private final Context context;
        BillingManagerSettings billingManagerSettings;
        private AnalyticsManager analyticsManager;
        private ListenersWrapper listenersWrapper;
        private PayloadBuilder payloadBuilder;
        private Boolean payingUser;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            } else {
                this.context = context;
                // The type starts as null, so the first provider call passes
                // checkManagerAlreadySelected().
                billingManagerSettings = new BillingManagerSettings(null, context);
            }
        }

        /**
         * Rejects any second provider call, even a repeat of the same provider.
         */
        private void checkManagerAlreadySelected() {
            if (billingManagerSettings.getType() != null) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
        }

        /**
         * The order matters. The broadcast listener must be in the settings before the factory
         * runs, because the factory hands it to the billing constructor. The manager can exist
         * only after the billing does, and the listener learns the manager last.
         */
        public BillingManager build() {
            if (listenersWrapper == null) {
                throw new IllegalStateException("BillingListener required. Please call withListener().");
            }
            if (analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");
            }
            // XIAOMI passes this check. The factory returns null for it, so the manager is built
            // with a null billing.
            if (billingManagerSettings == null || billingManagerSettings.getType() == null) {
                throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");
            }
            BroadcastBillingListener broadcastListener = new BroadcastBillingListener(context, listenersWrapper);
            // Has to come before createBillingManager, which reads getBillingListener() from these
            // settings.
            billingManagerSettings.setBillingListener(broadcastListener);
            IBilling billing = BillingManagerFactory.createBillingManager(billingManagerSettings);
            final BillingManager billingManager = new BillingManager(context, billing, this.payingUser, listenersWrapper);
            if (payloadBuilder != null) {
                // Applied only for Google, since setPayloadBuilder throws for other providers. For
                // them the payload builder is ignored without any error.
                if (billingManagerSettings.getType().equals(BillingManagerFactory.BillingManagerType.GOOGLE)) {
                    billingManager.setPayloadBuilder(payloadBuilder);
                }
            }
            // Captures the new manager. The header gets "true" or "false" from the flag as it
            // stands at each edit.
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> header) {
                    header.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                }
            });
            // The listener receives the manager only now, so it cannot reach it during billing
            // construction.
            broadcastListener.setBillingManager(billingManager);

            return billingManager;
        }

        public Builder withAmazon() {
            checkManagerAlreadySelected();
            billingManagerSettings.selectAmazon();
            return this;
        }

        /**
         * The BillingAnalytics is stored in the settings and passed to the billing by the factory
         * in build(). Calling this before or after the provider choice makes no difference.
         */
        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            billingManagerSettings.setBillingAnalytics(new BillingAnalytics(analyticsManager));
            return this;
        }

        public Builder withCafeBazaar(String publicKey,
                                      List<String> skuWhiteList) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectCafeBazaar();
            billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey);
            billingManagerSettings.putProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST, skuWhiteList);
            // Fills in the default verifier only when none is set. A verifier set later through
            // withReceiptVerifierServer() overwrites it, so call order does not matter.
            if (billingManagerSettings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) == null) {
                billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, new ApolloReceiptVerifierServer());
            }
            return this;
        }

        /**
         * Read only by the Google and CafeBazaar factory methods. For Amazon it has no effect.
         */
        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            billingManagerSettings.putProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER, customPlayerIdProvider);
            return this;
        }

        /**
         * defines if this BillingManager is going to run in debug time only.
         * USE: the client should define this value at the init.
         *
         * @param debug true to define that BillingManager is in debug mode
         * @return this
         */
        public Builder withDebug(boolean debug) {
            billingManagerSettings.setDebug(debug);
            return this;
        }

        public Builder withGoogle(String publicKey,
                                  List<String> skuWhiteList) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectGoogle();
            billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey);
            billingManagerSettings.putProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST, skuWhiteList);
            if (billingManagerSettings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) == null) {
                billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, new ApolloReceiptVerifierServer());
            }
            return this;
        }

        /**
         * Null is skipped without error. The wrapper is created on the first non-null listener, so
         * build() fails if only nulls were passed.
         */
        public Builder withListener(BillingListener listener) {
            if (listener != null) {
                if (listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }
                listenersWrapper.add(listener);
            }
            return this;
        }

        /**
         * Stored boxed. Leaving it unset (null) tells the constructor to keep the stored flag.
         */
        public Builder withPayingUser(boolean payingUser) {
            this.payingUser = payingUser;
            return this;
        }

        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        /**
         * Read back through BillingManagerSettings.getProducts() and passed to every provider's
         * billing.
         */
        public Builder withProducts(List<String> productsKey) {
            this.billingManagerSettings.putProperty(BillingManagerSettings.PRODUCTS_KEY, productsKey);
            return this;
        }

        /**
         * Selects XIAOMI, which createBillingManager has no case for, so the resulting manager has
         * a null billing.
         */
        public Builder withXiaomi(String appId, String publicKey,
                                  List<ProductInfo> xiaomiConsumables,
                                  List<ProductInfo> xiaomiNonConsumables) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectXiaomi();
            billingManagerSettings.putProperty(BillingManagerSettings.APP_ID, appId);
            billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey);
            billingManagerSettings.putProperty(BillingManagerSettings.XIAOMI_CONSUMABLES, xiaomiConsumables);
            billingManagerSettings.putProperty(BillingManagerSettings.XIAOMI_NON_CONSUMABLES, xiaomiNonConsumables);
            return this;
        }
    }

    /**
     * The builder type returned by init(), adding the receipt verifier setter.
     */
    public static class InternalBuilder extends Builder {
        public InternalBuilder(Context context) {
            super(context);
        }

        /**
         * Sets the server receipt validator. The receipt validation is done in the server side
         * and this is how the server is interacted with.
         * If none is set, withGoogle() and withCafeBazaar() use an {@link ApolloReceiptVerifierServer}.
         *
         * @param receiptVerifierServer an object that sends http requests to the server, gets receipt validation, and processes the response.
         * @return the same Builder object
         */
        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer receiptVerifierServer) {
            this.billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, receiptVerifierServer);
            return this;
        }
    }


}
