/*
 * Gives Unity a static entry point to a single BillingManager for Google, Amazon, Xiaomi or Cafe
 * Bazaar. Each Init variant checks that no manager exists yet, runs the shared builder setup
 * (main-thread handler, analytics, listener, payload builder, debug flag), adds store-specific
 * options and stores the result in instance. One Init must run before any other method, since
 * every other method uses instance and the purchase, consume and update methods post through
 * handler, and both are set there. Purchase, consume and refresh requests run later on the main
 * looper, while queries return at once on the calling thread as semicolon-separated strings.
 * Results come back through UnityBillingListener as UnitySendMessage calls in the same text
 * format.
 */
package com.syrenor.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class BillingWrapper {

    /**
     * Null until an Init succeeds; BillingActivity reads it to forward activity results.
     */
    public static BillingManager instance;
    private static boolean debug;

    /**
     * Bound to the main looper; set only in CreateBuilder, so posting before any Init fails.
     */
    private static Handler handler;

    /**
     * Null until SetCustomPayload; read each time a payload is requested, not captured at build
     * time.
     */
    private static Map<String, String> customPayload;

    /**
     * Shared setup for every store. It turns logging on when debug is true but never turns it off.
     */
    private static BillingManager.Builder CreateBuilder(final Activity activity, boolean debug) {
        BillingWrapper.debug = debug;

        handler = new Handler(Looper.getMainLooper());

        if (debug) {
            Logger.setEnabled(true);
        }

        return BillingManager.init(activity)
                .withAnalytics(AnalyticsWrapper.instance)
                .withListener(new UnityBillingListener())
                .withPayloadBuilder(new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        return customPayload;
                    }
                })
                .withDebug(debug);
    }

    /**
     * Keeps the first manager: a second Init of any store logs a warning and changes nothing.
     */
    private static boolean Validate() {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }
        return true;
    }

    /**
     * Subscriptions go to withGoogle and products to withProducts; Arrays.asList throws on a null
     * array, unlike the Xiaomi path.
     */
    public static void Init(Activity activity, String publicLicense, String[] products, String[] subscriptions, boolean debug) {
        if (!Validate()) {
            return;
        }
        Logger.log(activity, "Initializing Google Billing");
        instance = CreateBuilder(activity, debug)
                .withGoogle(publicLicense, Arrays.asList(subscriptions))
                .withProducts(Arrays.asList(products))
                .build();
    }

    public static void InitAmazon(Activity activity, String[] products, String[] subscriptions, boolean debug) {
        if (!Validate()) {
            return;
        }
        Logger.log(activity, "Initializing Amazon Billing");
        instance = CreateBuilder(activity, debug)
                .withAmazon()
                .withProducts(Arrays.asList(products))
                .build();
    }

    /**
     * The strings are decoded before building; a malformed entry throws, and instance stays null.
     */
    public static void InitWithXiaomi(Activity activity, String appId, String appKey,
                                      String[] productStrings, String[] subscriptionStrings, boolean debug) {
        if (!Validate()) {
            return;
        }
        Logger.log(activity, "Initializing Xiaomi Billing");
        final ProductInfo[] products = DecodeProductsArray(productStrings);
        final ProductInfo[] subscriptions = DecodeProductsArray(subscriptionStrings);
        instance = CreateBuilder(activity, debug)
                .withXiaomi(appId, appKey, Arrays.asList(products), Arrays.asList(subscriptions))
                .build();
    }

    public static void InitWithCafeBazaar(Activity activity, String publicKey, String[] products, String[] subscriptions, boolean debug) {
        if (!Validate()) {
            return;
        }
        Logger.log(activity, "Initializing Cafebazaar Billing");
        instance = CreateBuilder(activity, debug)
                .withCafeBazaar(publicKey, Arrays.asList(subscriptions))
                .withProducts(Arrays.asList(products))
                .build();
    }

    /**
     * Synchronous query on the caller's thread; needs a prior Init.
     */
    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() {
        return instance.isPayingUser();
    }

    public static void SetCustomPayload(Map<String, String> payload) {
        customPayload = payload;
    }

    /**
     * Each call replaces the provider, which always returns the captured playerId.
     */
    public static void SetCustomPlayerId(final String playerId) {
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return playerId;
            }
        });
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    /**
     * Returns before the purchase starts; the outcome arrives later through onPurchaseFinished.
     */
    public static void BuyProduct(final Activity activity,
                                  final String productId,
                                  final String gameLocation,
                                  final Map<String, String> customTrackingParams) {
        Logger.log(activity, "BuyProduct");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.log(activity, "requestPurchase");
                instance.requestPurchase(productId, activity, gameLocation, customTrackingParams);
            }
        });
    }

    public static void BuySubscription(final Activity activity,
                                       final String productId,
                                       final String gameLocation,
                                       final Map<String, String> customTrackingParams,
                                       final String[] subscriptionIdsToReplace) {
        Logger.log(activity, "BuySubscription");
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestSubscription(productId, activity, gameLocation, customTrackingParams, subscriptionIdsToReplace);
            }
        });
    }

    public static void BuySubscription(final Activity activity,
                                       final String productId,
                                       final String gameLocation,
                                       final Map<String, String> customTrackingParams) {
        // A null replacement list means no existing subscriptions are replaced.
        BuySubscription(activity, productId, gameLocation, customTrackingParams, null);
    }

    public static void Consume(final String productId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.consumeProduct(productId);
            }
        });
    }

    /**
     * Formats as name;sku;price, for example "Gems;gems_100;0.99"; returns null for an unknown id.
     */
    public static String GetProduct(String productId) {
        ProductInfo product = instance.getProduct(productId);
        if (product == null) {
            return null;
        }
        return product.getName() + ";" + product.getSku() + ";" + product.getPrice();
    }

    /**
     * Joins each product's GetProduct text with "|" and no trailing separator. For example, two
     * products give "A;a;1|B;b;2", and an empty list gives "".
     */
    public static String GetProductsList() {
        StringBuilder productsString = new StringBuilder();
        for (Iterator<ProductInfo> iterator = instance.getProductsList().iterator(); iterator.hasNext(); ) {
            ProductInfo product = iterator.next();
            productsString.append(GetProduct(product.getSku()));

            if (iterator.hasNext()) {
                productsString.append("|");
            }
        }

        return productsString.toString();
    }

    /**
     * Formats as sku;orderId;token; returns null when there is no purchase for the id.
     */
    public static String GetPurchase(String productId) {
        PurchaseInfo purchaseInfo = instance.getPurchase(productId);
        if (purchaseInfo == null) {
            return null;
        }
        return purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken();
    }

    public static void UpdateProducts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updateProductsList();
            }
        });
    }

    public static void UpdatePurchases() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updatePurchasesList();
            }
        });
    }

    /**
     * Runs right away on the calling thread, not through handler.
     */
    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    /**
     * Expects name;id;price, and any extra fields are ignored. For example, "Gems;gems_100;0.99"
     * gives id gems_100, price 0.99 and name Gems, with empty strings for the other two fields.
     * split drops trailing empty fields, so "Gems;gems_100;" has two values and throws.
     */
    private static ProductInfo DecodeProductString(String productString) {
        // Split string.
        String[] values = productString.split(";");
        if (values.length < 3) {
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        }
        // Parse product info.
        String productId = values[1];
        String price = values[2];
        String name = values[0];
        return new ProductInfo(productId, price, "", name, "");
    }

    private static ProductInfo[] DecodeProductsArray(String[] productStrings) {
        // A null array counts as no products and gives an empty array.
        if (productStrings == null) {
            return new ProductInfo[0];
        }
        ProductInfo[] products = new ProductInfo[productStrings.length];
        for (int i = 0; i < productStrings.length; i++) {
            products[i] = DecodeProductString(productStrings[i]);
        }
        return products;
    }

    /**
     * Each callback logs and then calls the Unity object TARGET_CLASS, using the callback's own
     * name as the method name. Booleans are sent as "true" or "false".
     */
    private static class UnityBillingListener implements BillingListener {

        public static final String TARGET_CLASS = "ApolloBillingManagerBinding";

        @Override
        public void onBillingStarted(boolean success) {
            Logger.log(this, "onBillingStarted; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onBillingStarted", Boolean.toString(success));
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onProductsUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchasesUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);
            // Sends six fields: sku;orderId;token;isSubscription;expireTime;result name.
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchaseFinished", purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.isSubscription() + ";" + purchaseInfo.getSubscriptionExpireTime() + ";" + result.name());
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) {
            Logger.log(this, "onConsumeFinished; productId=%s, orderId=%s success=%b", consumeInfo.getProductId(), consumeInfo.getOrderId(), success);
            // Sends productId;orderId;success.
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsumeFinished", consumeInfo.getProductId() + ";" + consumeInfo.getOrderId() + ";" + success);
        }

        @Override
        public void onCancelProduct(String productId) {
            Logger.log(this, "onCancelProduct; productId=%s", productId);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onCancelProduct", productId);
        }

        @Override
        public void onRefundProduct(String productId) {
            Logger.log(this, "onRefundProduct; productId=%s", productId);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onRefundProduct", productId);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            // Sends sku;orderId;token;expireTime.
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onSubscriptionExpirationUpdated", purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.getSubscriptionExpireTime());
        }

        @Override
        public void onException(Exception exception) {
            // Only logs, so Unity gets no message for exceptions.
            Logger.warn(this, "onException", exception);
        }
    }
}
