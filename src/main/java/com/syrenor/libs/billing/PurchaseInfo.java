/*
 * Value object for one store purchase, identified by SKU, order id and token; subscriptions also
 * carry a flag and an expiry time. The three-argument constructor leaves isSubscription false and
 * subscriptionExpireTime at 0. There are no setters, so fields never change after construction.
 */
package com.syrenor.libs.billing;

public class PurchaseInfo {
    private String sku;
    private String orderId;
    private String token;
    private boolean isSubscription;
    private long subscriptionExpireTime;

    public PurchaseInfo(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.isSubscription = isSubscription;
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only sku, orderId and token, with null equal to null. Two purchases that
        // differ only in subscription flag or expiry are therefore equal, and a HashSet keeps just
        // one of them.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchaseInfo that = (PurchaseInfo) o;

        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) return false;
        return token != null ? token.equals(that.token) : that.token == null;

    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, counting null as 0, so equal
        // objects always get equal hashes.
        int result = sku != null ? sku.hashCode() : 0;
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }

    public boolean isSubscription() {
        return isSubscription;
    }
}
