package com.syrenor.libs.billing;

/**
 * The product and order a consume request was about.
 */
public class ConsumeInfo {
    private final String productId;
    private final String orderId;

    public ConsumeInfo(String productId, String orderId) {
        this.productId = productId;
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }
}
