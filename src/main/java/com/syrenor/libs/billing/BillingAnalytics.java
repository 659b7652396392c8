/*
 * Each public method passes send an event name, optional custom params and alternating key and
 * value pairs, and send merges them into one new map that goes to the shared AnalyticsManager.
 * Only onPurchaseInitiated and onPurchaseFlowCompleted pass custom params; the rest pass null. The
 * currency stays null until setCurrency is called, and isCurrencySet lets callers check that
 * first.
 */
package com.syrenor.libs.billing;

import com.syrenor.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The billing funnel as analytics events: each call sends one event named IAP_NN_Name with the
 * product, order, payload, code and message it knows, the store currency and the game's custom
 * tracking params.
 */
public class BillingAnalytics {
    private final AnalyticsManager analyticsManager;
    /**
     * Null until setCurrency; events sent before then still carry a "currency" key, mapped to
     * null.
     */
    private String currency;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public boolean isCurrencySet() {
        return currency != null;
    }

    /**
     * The currency of the store's prices, added to every later event.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void onPurchaseInitiated(String productId, String payload, Map<String, String> customParams) {
        send("IAP_01_PurchaseInitiated", customParams, "product", productId, "payload", payload);
    }

    public void onPurchaseSucceeded(String productId, String orderId, long purchaseTime, String state) {
        // The long time goes out as its decimal text, so 1500 becomes "1500", and the state is
        // sent under the "message" key.
        send("IAP_02_PurchaseSucceeded", null, "product", productId, "order", orderId,
                "purchaseTime", String.valueOf(purchaseTime), "message", state);
    }

    public void onReceiptValidationSucceeded(String productId, String orderId) {
        send("IAP_03_ReceiptValidationSucceeded", null, "product", productId, "order", orderId);
    }

    public void onReceiptValidationDenied(String productId, String orderId) {
        // The number in the name marks the funnel step and the suffix the outcome, so succeeded,
        // denied and failed validations all share IAP_03.
        send("IAP_03_ReceiptValidationDenied", null, "product", productId, "order", orderId);
    }

    public void onReceiptValidationFailed(String message) {
        send("IAP_03_ReceiptValidationFailed", null, "message", message);
    }

    public void onPurchaseFlowCompleted(String productId, String orderId, Map<String, String> customParams) {
        send("IAP_04_PurchaseFlowCompleted", customParams, "product", productId, "order", orderId);
    }

    public void onPurchaseFailed_UserCanceled(String productId) {
        send("IAP_05_PurchaseFailed_UserCanceled", null, "product", productId);
    }

    public void onPurchaseFailed_ProductNotFound(String productId, String payload) {
        send("IAP_05_PurchaseFailed_ProductNotFound", null, "product", productId, "payload", payload);
    }

    public void onPurchaseFailed_AlreadyProcessing(String productId, String payload) {
        send("IAP_05_PurchaseFailed_AlreadyProcessing", null, "product", productId, "payload", payload);
    }

    public void onPurchaseFailed_GeneralIssue(String productId, int code, String message) {
        // The int code goes out as text, so 3 becomes "3".
        send("IAP_05_PurchaseFailed_GeneralIssue", null, "product", productId, "code", String.valueOf(code),
                "message", message);
    }

    public void onConsumeRequested(String productId) {
        send("IAP_06_ConsumeRequested", null, "product", productId);
    }

    public void onConsumeSucceeded(String productId) {
        send("IAP_07_ConsumeSucceeded", null, "product", productId);
    }

    public void onConsumeFailed(String productId, String message) {
        send("IAP_07_ConsumeFailed", null, "product", productId, "message", message);
    }

    public void onRestorePurchasesRequested() {
        // With no pairs the varargs array is empty and send's loop does not run, so the event
        // carries only the currency.
        send("IAP_08_RestorePurchasesRequested", null);
    }

    public void onRestorePurchasesSucceeded() {
        send("IAP_09_RestorePurchasesSucceeded", null);
    }

    public void onRestorePurchasesFailed(int code, String message) {
        send("IAP_09_RestorePurchasesFailed", null, "code", String.valueOf(code), "message", message);
    }

    private void send(String event, Map<String, String> customParams, String... keysAndValues) {
        // A fresh map each time: the manager removes empty entries from the map it is given, and
        // the custom params are kept for later events of the same purchase.
        Map<String, String> params = new HashMap<>();
        if (customParams != null) {
            params.putAll(customParams);
        }
        // The pairs must come in even count: for ("product", "p1", "order", "o1") the loop puts
        // two entries, while an odd count throws ArrayIndexOutOfBoundsException when it reads i +
        // 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The fixed keys go in after the custom params, so a custom "product" entry is
            // overwritten by the product id.
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Put last, so it replaces any "currency" entry in the custom params, even with null.
        params.put("currency", currency);
        analyticsManager.sendEvent(event, params);
    }
}
