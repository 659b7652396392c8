/*
 * Stand-in for the Amazon Appstore SDK's Product (not served): one catalogue entry.
 */
package com.amazon.device.iap.model;

public class Product {
    private final String title;
    private final String price;

    public Product(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
