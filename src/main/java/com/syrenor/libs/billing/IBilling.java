/*
 * Lookups answer with a return value, while purchases, consumes and list updates report back
 * through the listener. The short overloads of requestPurchase and requestSubscription take no
 * payload, custom params or old SKUs.
 */
package com.syrenor.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.syrenor.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

/**
 * One store's billing, as BillingManager drives it. Results reach the BillingListener the billing
 * was built with.
 */
public interface IBilling {
    boolean checkIfBillingIsAvailable();

    void consumeProduct(ConsumeOperation consumeOperation);

    ProductInfo getProduct(String sku);

    List<ProductInfo> getProductsList();

    PurchaseInfo getPurchase(String sku);

    List<PurchaseInfo> getPurchases();

    void requestPurchase(String sku, Activity activity);

    void requestPurchase(String sku, Activity activity, String developerPayload, Map<String, String> customParams);

    void requestSubscription(String sku, Activity activity);

    void requestSubscription(String sku, Activity activity, String developerPayload, Map<String, String> customParams,
                             String[] oldSkus);

    void resetSubscriptionExpirations();

    void updateProductsList();

    void updatePurchasesList();

    /**
     * The host activity's onActivityResult values are passed on here so that a store flow started
     * by requestPurchase can finish.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
