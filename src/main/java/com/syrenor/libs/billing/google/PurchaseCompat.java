/*
 * Holds one Google Play purchase as its raw JSON and signature, parsing the JSON once in the
 * four-argument constructor into fields such as order id, sku, purchase time, state, developer
 * payload and token. The two Purchase-based constructors delegate to it and keep the library
 * Purchase object; the one without an item type derives "inapp" or "subs" from the JSON "kind"
 * field. toString writes originalJson, signature and itemType as JSON, and buildFromString reads
 * those keys back, so the pair persists and restores purchases. The currency code is read back
 * only if present, since toString does not write it.
 */
package com.syrenor.libs.billing.google;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseCompat {
    private static final String STRINGFIED_CORRENCY_CODE = "currencyCode";
    private static final String STRINGFIED_ITEM_TYPE = "itemType";
    private static final String STRINGFIED_ORIGINAL_JSON = "originalJson";
    private static final String STRINGFIED_PRODUCT_KIND = "androidpublisher#subscriptionPurchase";
    private static final String STRINGFIED_SIGNATURE = "signature";
    private static final String STRINGFIED_SUBSCRIPTION_KIND = "androidpublisher#subscriptionPurchase";
    String mItemType;
    String mOriginalJson;
    private JSONObject mParsedJson;
    String mSignature;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    long mSubscriptionExpireTime;
    String currencyCode;

    private Purchase gPurchaseV3;

    /**
     * Delegates with an empty item type and decides it here: "subs" only when the parsed "kind"
     * equals STRINGFIED_PRODUCT_KIND, otherwise "inapp".
     */
    public PurchaseCompat(Purchase gPurchase, String currencyCode) {
        this("", gPurchase.getOriginalJson(), gPurchase.getSignature(), currencyCode);
        gPurchaseV3 = gPurchase;
        mItemType = "inapp";
        if(mParsedJson.optString("kind").equals(STRINGFIED_PRODUCT_KIND)) {
            mItemType = "subs";
        }
    }

    public PurchaseCompat(String itemType, Purchase gPurchase, String currencyCode) {
        this(itemType, gPurchase.getOriginalJson(), gPurchase.getSignature(), currencyCode);
        gPurchaseV3 = gPurchase;
    }

    public PurchaseCompat(String itemType, String jsonPurchaseInfo, String signature, String currencyCode) {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        try {
            mParsedJson = new JSONObject(mOriginalJson);
        } catch (JSONException j) {
            j.printStackTrace();
        }

        // The opt getters return "" or 0 for absent keys, so a purchase JSON without, for example,
        // "orderId" yields an empty order id rather than an exception.
        mOrderId = mParsedJson.optString("orderId");
        mPackageName = mParsedJson.optString("packageName");
        mSku = mParsedJson.optString("productId");
        mPurchaseTime = mParsedJson.optLong("purchaseTime");
        mPurchaseState = mParsedJson.optInt("purchaseState");
        mDeveloperPayload = mParsedJson.optString("developerPayload");
        // Prefers a "token" key and falls back to "purchaseToken"; if neither exists the token is
        // "".
        mToken = mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));
        // Expiry starts at 0 and changes only through setSubscriptionExpireTime.
        mSubscriptionExpireTime = 0;

        this.currencyCode = currencyCode;
    }

    /**
     * Any failure, including a missing itemType, originalJson or signature key, is caught and
     * logged and null is returned, so callers must check the result for null.
     */
    public static PurchaseCompat buildFromString(String json) throws JSONException {
        String itemType;
        String originalJson;
        String signature;
        String currencyCode;
        PurchaseCompat purchaseCompat = null;

        try {
            JSONObject purchaseInfo = new JSONObject(json);

            itemType = purchaseInfo.getString(STRINGFIED_ITEM_TYPE);
            originalJson = purchaseInfo.getString(STRINGFIED_ORIGINAL_JSON);
            signature = purchaseInfo.getString(STRINGFIED_SIGNATURE);
            currencyCode = purchaseInfo.optString(STRINGFIED_CORRENCY_CODE);

            purchaseCompat = new PurchaseCompat(itemType, originalJson, signature, currencyCode);
        } catch (Exception e) {
            Log.e("ApolloStoreKit", e.toString());
        }

        return purchaseCompat;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes through hashCode, the original JSON's hash (as the wrapped Purchase's).
        return getClass() == obj.getClass() && obj.hashCode() == hashCode();
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /**
     * Joins order id and token with a slash: order "A1" and token "t9" give "A1/t9"; either part
     * may be empty.
     */
    public String getId() {
        return mOrderId + "/" + mToken;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Purchase getPurchase() {
        return gPurchaseV3;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public long getSubscriptionExpireTime() {
        return mSubscriptionExpireTime;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public int hashCode() {
        // Based only on the original JSON text, so two objects built from the same JSON with
        // different signatures or item types compare equal.
        return mOriginalJson.hashCode();
    }

    public boolean isSubscription() {
        // Exact, case-sensitive match on "subs".
        return mItemType.equals("subs");
    }

    public void setSubscriptionExpireTime(long mExpireTime) {
        // For non-subscription purchases the call is ignored and the expiry stays 0.
        if(isSubscription()) {
            mSubscriptionExpireTime = mExpireTime;
        }
    }

    @Override
    public String toString() {
        // Stays empty if building the JSON throws, so the caller gets "" rather than an exception.
        String stringPurchase = "";

        try {
            JSONObject purchaseInfo = new JSONObject();
            // On a fresh object accumulate stores each distinct key once, the same as put.
            purchaseInfo.accumulate(STRINGFIED_ORIGINAL_JSON, mOriginalJson);
            purchaseInfo.accumulate(STRINGFIED_SIGNATURE, mSignature);
            purchaseInfo.accumulate(STRINGFIED_ITEM_TYPE, mItemType);

            stringPurchase = purchaseInfo.toString();
        } catch (JSONException jsonException) { }

        return stringPurchase;
    }
}
