/*
 * The constructor checks the listener and at once reports a failed start, so that callback runs
 * before the caller holds the object. Each lookup answers null or a new empty list. Each request
 * first logs a failure event through BillingAnalytics and then reports the failure to the
 * listener. Both subscription overloads go through requestPurchase, so a subscription produces the
 * same general-issue event and FAILED result as a purchase.
 */
package com.syrenor.libs.billing.cafebazaar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.google.ReceiptVerifierServer;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * CafeBazaar billing as a plain client of an absent store: the Bazaar store app is not on this
 * machine and no client library for it is served, so billing does not start, there are no
 * products or purchases, and every request answers FAILED (false for updates and consumes).
 */
public class CafeBazaarBilling implements IBilling {
    /**
     * The order id given in each failed consume's ConsumeInfo, since no store order is looked up.
     */
    private static final String ORDER_ID_NOT_PROVIDED = "order_id_not_provided";

    private final BillingAnalytics billingAnalytics;
    private final BillingListener billingListener;

    public CafeBazaarBilling(Context context, List<String> productIds, String publicKey,
                             BillingAnalytics billingAnalytics, BillingListener listener,
                             ReceiptVerifierServer receiptVerifierServer, List<String> validatorSkuWhiteList,
                             String fiu, CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        // Checked before any field is set, because the constructor calls the listener right away
        // and a null listener would throw there instead.
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        this.billingAnalytics = billingAnalytics;
        this.billingListener = listener;
        Logger.warn(this, "The CafeBazaar store is not available; billing does not start");
        // The listener hears this from inside the constructor, before any other call can be made.
        listener.onBillingStarted(false);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return false;
    }

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        // The analytics event goes out first, then the listener; both use the product id read from
        // the operation.
        billingAnalytics.onConsumeFailed(consumeOperation.getProductId(), "Store not available");
        billingListener.onConsumeFinished(new ConsumeInfo(consumeOperation.getProductId(), ORDER_ID_NOT_PROVIDED), false);
    }

    @Override
    public ProductInfo getProduct(String sku) {
        return null;
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // A new list on each call, so a caller that changes it does not change what later calls
        // return.
        return new ArrayList<>();
    }

    @Override
    public PurchaseInfo getPurchase(String sku) {
        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return new ArrayList<>();
    }

    @Override
    public void requestPurchase(String sku, Activity activity) {
        requestPurchase(sku, activity, null, null);
    }

    @Override
    public void requestPurchase(String sku, Activity activity, String developerPayload, Map<String, String> customParams) {
        // The code 3 is sent with the message. The payload and custom params are not used, so none
        // of the custom tracking params reach this event.
        billingAnalytics.onPurchaseFailed_GeneralIssue(sku, 3, "Store not available");
        billingListener.onPurchaseFinished(new PurchaseInfo(sku, null, null), BillingListener.PurchaseResult.FAILED);
    }

    @Override
    public void requestSubscription(String sku, Activity activity) {
        // Subscriptions follow the purchase path, so they log IAP_05_PurchaseFailed_GeneralIssue
        // and end as FAILED.
        requestPurchase(sku, activity, null, null);
    }

    @Override
    public void requestSubscription(String sku, Activity activity, String developerPayload,
                                    Map<String, String> customParams, String[] oldSkus) {
        // The old SKUs are dropped; only the sku, payload and custom params go on.
        requestPurchase(sku, activity, developerPayload, customParams);
    }

    @Override
    public void resetSubscriptionExpirations() {
        // no subscriptions without the store
    }

    @Override
    public void updateProductsList() {
        billingListener.onProductsUpdateFinished(false);
    }

    @Override
    public void updatePurchasesList() {
        // An update of the purchases list is counted as a failed restore, event
        // IAP_09_RestorePurchasesFailed.
        billingAnalytics.onRestorePurchasesFailed(3, "Store not available");
        billingListener.onPurchasesUpdateFinished(false);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // no store activity to answer
    }

    @Override
    public void onDestroy() {
    }
}
