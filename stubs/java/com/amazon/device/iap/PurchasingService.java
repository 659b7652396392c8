/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (com.amazon.device.iap, not served).
 * An unpaid store: the catalogue is the JSON file stubs/amazon-iap-catalogue.json
 * ({"sku": {"title": ..., "price": ...}}), which a user edits; SKUs not in it are unavailable or
 * INVALID_SKU; a purchase of a known SKU answers FAILED and purchase updates carry no receipts.
 * Answers come asynchronously on the main looper to the registered listener. Only test code may
 * hand that listener (getListener()) a paid response.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    public static final File CATALOGUE = new File(System.getProperty("user.dir"), "stubs/amazon-iap-catalogue.json");

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * The listener the app registered; tests hand it the paid responses this store never gives.
     */
    public static PurchasingListener getListener() {
        return listener;
    }

    public static void getProductData(Set<String> skus) {
        JSONObject catalogue = readCatalogue();
        if (catalogue == null) {
            answer(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, null)));
            return;
        }
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            JSONObject item = catalogue.optJSONObject(sku);
            if (item != null) {
                products.put(sku, new Product(item.optString("title"), item.optString("price")));
            }
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
    }

    public static void purchase(String sku) {
        JSONObject catalogue = readCatalogue();
        // Nobody pays here: a known SKU fails like a declined payment.
        PurchaseResponse.RequestStatus status = catalogue != null && !catalogue.has(sku)
                ? PurchaseResponse.RequestStatus.INVALID_SKU : PurchaseResponse.RequestStatus.FAILED;
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(status, null)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        answer(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new HashSet<>())));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i("PurchasingService", "notifyFulfillment " + receiptId + " " + result);
    }

    private static JSONObject readCatalogue() {
        try {
            return new JSONObject(new String(Files.readAllBytes(CATALOGUE.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("PurchasingService", "Catalogue not readable: " + CATALOGUE, e);
            return null;
        }
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
