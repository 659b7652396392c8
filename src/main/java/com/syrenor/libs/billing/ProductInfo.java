/*
 * Value object for one store product: its SKU, name, currency code, price and micros price. All of
 * these are held as strings exactly as handed in, without parsing or checks, so any field may be
 * null. Note that the constructor takes sku first.
 */
package com.syrenor.libs.billing;

public class ProductInfo {
    private String price;
    private String microsPrice;
    private String name;
    private String sku;
    private String currencyCode;

    public ProductInfo(String sku, String price, String microsPrice, String name, String currencyCode) {
        this.price = price;
        this.microsPrice = microsPrice;
        this.name = name;
        this.sku = sku;
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getMicrosPrice() {
        return microsPrice;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }


}
