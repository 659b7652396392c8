package com.syrenor.libs.billing;

/**
 * Results of the billing requests. The PurchaseResult names are sent to Unity as they are.
 */
public interface BillingListener {

    enum PurchaseResult {
        SUCCESS,
        FAILED,
        RECEIPT_INVALID,
        USER_CANCELED,
        SKU_INVALID,
        PRODUCT_ALREADY_OWNED
    }

    void onBillingStarted(boolean success);

    void onCancelProduct(String sku);

    void onConsumeFinished(ConsumeInfo consumeInfo, boolean success);

    void onException(Exception exception);

    void onProductsUpdateFinished(boolean success);

    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result);

    void onPurchasesUpdateFinished(boolean success);

    void onRefundProduct(String sku);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}
