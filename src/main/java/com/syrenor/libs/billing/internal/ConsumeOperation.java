package com.syrenor.libs.billing.internal;

/**
 * A consume request for one product id, as BillingManager hands it to the billing.
 */
public class ConsumeOperation {
    private final String sku;

    public ConsumeOperation(String sku) {
        this.sku = sku;
    }

    public String getProductId() {
        return sku;
    }
}
