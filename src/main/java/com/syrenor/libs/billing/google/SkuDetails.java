/*
 * Parses a Play product-details JSON string once in its constructor into read-only fields for sku,
 * type, price, micro price, title, description and currency code, keeping the raw JSON for
 * toString.
 */
package com.syrenor.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

class SkuDetails {
    String mCurrencyCode;
    String mDescription;
    String mItemType;
    String mJson;
    String mMicrosPrice;
    String mPrice;
    String mSku;
    String mTitle;
    String mType;

    public SkuDetails(String json) throws JSONException {
        // Defaults the item type to "inapp".
        this("inapp", json);
    }

    public SkuDetails(String itemType, String json) throws JSONException {
        mItemType = itemType;
        mJson = json;

        // Malformed JSON throws JSONException out of the constructor; missing keys instead become
        // empty strings.
        JSONObject details = new JSONObject(mJson);
        mSku = details.optString("productId");
        mType = details.optString("type");
        mPrice = details.optString("price");
        // The micro price is kept as the string found in the JSON and is not converted to a
        // number.
        mMicrosPrice = details.optString("price_amount_micros");
        mTitle = details.optString("title");
        mDescription = details.optString("description");

        // Unlike the other fields, a missing currency code yields null rather than "".
        mCurrencyCode = details.optString("price_currency_code", null);
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getMicrosPrice() {
        return mMicrosPrice;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
