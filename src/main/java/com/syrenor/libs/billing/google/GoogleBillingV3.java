/*
 * Wraps the Google Play Billing client behind IBilling. It connects when built, retrying with
 * capped exponential backoff, and after each successful connection refreshes products and owned
 * purchases. Product queries fill productsInfos and the details maps, which purchase and
 * subscription requests must find before they launch a billing flow. Flow results arrive through
 * purchaseUpdated and query results through OnQueryPurchasesListener; both go to
 * handlePurchasesUpdate, which rebuilds purchasedItems and purchasedProducts and sends whitelisted
 * SKUs through ReceiptVerifier first. Consumption re-queries purchases and then consumes or
 * acknowledges through the single worker thread. customParamsByProductId links a launched flow to
 * its completion, and SharedPreferences flags keep cancels and refunds from being reported twice.
 */
package com.syrenor.libs.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingListener.PurchaseResult;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * IBilling implementation for Google Play. Every request to the billing client goes through
 * executeServiceRequest, so it waits for a live connection and runs on one worker thread in
 * submission order. Retries use the scheduled executor, and each kind of request has its own
 * backoff counter.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class GoogleBillingV3 implements IBilling {
    // Purchase states as reported by PurchaseCompat.
    private static final int PURCHASED = 0;
    // Together with PURCHASED, these values are compared against getPurchaseState() in
    // handlePurchasesUpdate. A state matching none of the three changes no refund or cancel flag.
    private static final int CANCELED = 1;
    private static final int REFUNDED = 2;

    // Placed in ConsumeInfo when a consume request fails before any owned purchase is found,
    // because there is then no order to report.
    private static final String ORDER_ID_NOT_PROVIDED = "order_id_not_provided";
    // Name of the private SharedPreferences file that holds the per-product flags written by
    // refund and cancel, keyed as productId + "Refund" and productId + "Cancel".
    private static final String BILLING_PREFS = "com.syrenor.billing";
    // In seconds. Each backoff starts at DEFAULT_BACKOFF_WAIT and doubles after each retry fires,
    // up to this cap: 1, 2, 4, 8, 16, 32, 32 and so on.
    private static final int MAX_BACKOFF_WAIT = 32;
    private static final int DEFAULT_BACKOFF_WAIT = 1;

    // Every ID here is queried once as SUBS and once as INAPP on each product refresh. The list
    // given to the constructor is stored by reference.
    private List<String> productIds;
    // When null, no purchase is receipt-checked. Otherwise only purchases whose SKU is in this
    // list go through ReceiptVerifier before they count as owned.
    private ArrayList<String> validatorSkuWhiteList;
    // Read only by shouldVerifySubscription, which passes it to SubscriptionCache. It stays null
    // until setPayloadBuilder is called.
    private PayloadBuilder payloadBuilder;

    // Holds the InternalGoogleBillingListener wrapper built around the caller's listener. Every
    // callback in this class goes through that wrapper.
    private BillingListener billingListener;
    private final BillingAnalytics billingAnalytics;
    // Performs the receipt checks for whitelisted SKUs. It reports back through
    // validationListener, or through the one-off listener in updateSubscriptionExpiration.
    private final ReceiptVerifier validator;

    // Worker thread keeping billing actions in order
    private ExecutorService mExecutor;
    // Used to schedule retries in the future
    private ScheduledExecutorService scheduledExecutor;
    // Google API billing client
    private BillingClient mBillingClient;
    // Set of tokens to be consumed
    private Set<String> mTokensToBeConsumed = new HashSet<>();

    // Keep track of active (owned) purchases
    private List<PurchaseCompat> purchasedItems;
    // Keep track of active (owned) purchases on 3rd party verification.
    private List<PurchaseInfo> purchasedProducts;

    // Keeps track of if billing client is setup.
    private boolean mIsServiceConnected;

    // Current retry backoff in seconds for each kind of request.
    private int currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
    // Reset to DEFAULT_BACKOFF_WAIT by updateProductsList() and by a successful INAPP details
    // response. Doubled each time retryUpdateProductsList fires.
    private int currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
    // Reset by updatePurchasesList and by any OK INAPP purchases response. Doubled each time
    // retryQueryPurchases fires.
    private int currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
    // Product of the latest purchase or subscription request. purchaseUpdated reports cancels and
    // failures against it because a failed result carries no product. If a second request starts
    // before the first flow returns, the later ID is the one reported.
    private String currentProductId = "";

    // Filled only by addProductInfos. It is looked up by the purchase paths taken when the
    // product-details feature is not supported.
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    // Product ID to ProductDetails, filled by addProductInfosV5 and used to launch flows. Entries
    // are overwritten on each refresh and never removed.
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    // Replaced by a new empty list when each SUBS details response arrives, then filled by the
    // SUBS and INAPP results. getProduct searches it, so a purchase request made before the
    // product appears here fails with FAILED.
    private List<ProductInfo> productsInfos;
    // Holds an entry from flow launch until the purchase completes. The key is present even when
    // customParams is null, because put stores the null value, and handlePurchasesUpdate relies on
    // that presence.
    private Map<String, Map<String, String>> customParamsByProductId;

    // Currency of the last product added. It is handed to each PurchaseCompat built from purchase
    // results, so purchases made before any product loads get null.
    private String currencyCode;
    // Backing store for the refund and cancel flags, which persist across app restarts.
    private final SharedPreferences sharedPreferences;

    // When true, resetSubscriptionExpirations rethrows failures as RuntimeException instead of
    // logging them. The flag is also passed to ReceiptVerifier and SubscriptionCache.
    private boolean debug;

    // Throws IllegalArgumentException when productIds, cp or listener is null, and cp is not used
    // past that check. The receipt server, keys, URL and player-id provider go only to
    // ReceiptVerifier. The constructor returns before the connection finishes. setupListener then
    // runs on the worker thread once setup reports OK, and again after each reconnection.
    public GoogleBillingV3(Context context,
                           List<String> productIds,
                           String cp,
                           BillingAnalytics billingAnalytics,
                           BillingListener listener,
                           ReceiptVerifierServer rvs,
                           List<String> validatorSkuWhiteList,
                           String rvsSignatureKey,
                           String hashKey,
                           String rvsUrl,
                           CustomPlayerIdProvider customPlayerIdProvider,
                           boolean debug) {
        Logger.log(this, "Creating Google billing");

        if (productIds == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        }

        if (cp == null) {
            throw new IllegalArgumentException("CP cannot be null!");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        //noinspection ThreadPoolCreatedWithoutThreadFactory
        mExecutor = Executors.newSingleThreadExecutor();
        //noinspection ThreadPoolCreatedWithoutThreadFactory
        scheduledExecutor = Executors.newScheduledThreadPool(1);

        this.debug = debug;
        this.productIds = productIds;
        productsInfos = new LinkedList<>();
        this.billingAnalytics = billingAnalytics;
        this.billingListener = new InternalGoogleBillingListener(listener);
        // A copy, so later edits to the caller's list do not change which SKUs are validated. A
        // null list keeps validation off.
        this.validatorSkuWhiteList = (validatorSkuWhiteList == null ? null : new ArrayList<>
                (validatorSkuWhiteList));
        customParamsByProductId = new HashMap<>();
        purchasedProducts = new LinkedList<>();
        purchasedItems = new LinkedList<>();

        sharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);

        validator = new ReceiptVerifier(context, rvs, rvsSignatureKey, hashKey, rvsUrl,
                customPlayerIdProvider, debug);
        // Called before startServiceConnection, so it comes before any
        // SubscriptionCache.getInstance() call made while purchases are handled.
        SubscriptionCache.Init(context, debug);

        // purchaseUpdated receives the result of every launched flow. Pending purchases are
        // enabled for one-time products only. The library's own auto-reconnection runs alongside
        // this class's retry logic.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(purchaseUpdated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .enableAutoServiceReconnection()
                .build();

        // setupListener is kept as the success action, so it runs again after every later
        // reconnection as well.
        startServiceConnection(setupListener);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Set only from the connection callbacks, so it is false right after construction until
        // onBillingSetupFinished reports OK.
        return mIsServiceConnected;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // nothing to do
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        // Launches with no developer payload and no custom params, so analytics and completion
        // tracking receive nulls.
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String developerPayload,
                                Map<String, String> customParams) {
        Logger.log(this, "Requesting purchase; productId=" + productId);
        PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);

        try {
            // The product must already be in productsInfos, that is, a product query must have
            // returned it. Otherwise the request fails at once without contacting Google.
            if (productId == null || this.getProduct(productId) == null) {
                // if we get a null or wrong app id, we return a purchase invalid error
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                return;
            }

            currentProductId = productId;

            // Queries the feature on every request. If it is not OK, the flow is built from
            // SkuDetails instead.
            if (areProductDetailsSupported()) {
                ProductDetails productDetails = mProductDetailsMap.get(productId);
                // If no details are stored for this ID, nothing is launched, nothing is recorded
                // and no listener callback fires.
                if (productDetails != null) {
                    ArrayList<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());
                    BillingFlowParams billingFlowParams = BillingFlowParams
                            .newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                    // Stored after launchBillingFlow returns. The outcome arrives later in
                    // purchaseUpdated, and handlePurchasesUpdate or validationListener removes
                    // this entry.
                    customParamsByProductId.put(productId, customParams);
                    billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
                }
            } else {
                // Uses mSkuDetailsMap, which only addProductInfos fills.
                BillingFlowParams billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(mSkuDetailsMap.get(productId))
                        .build();
                mBillingClient.launchBillingFlow(activity, billingFlowParams);

                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
            }
        } catch (Exception ex) {
            // Any exception from building or launching the flow is reported as FAILED to the
            // listener, and to analytics with code 0.
            Logger.warn(this, ex);
            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, ex.getMessage());
        }
    }

    // Queries details for a single product, then launches a flow for the returned entry whose ID
    // matches and calls listener.onCallbackUpdate right after the launch. When the response is not
    // OK or no entry matches, neither the flow nor the callback happens.
    private void newPurchase(final Activity activity, final String skuId, final String skuType,
                             final OnCallbackListener listener) {

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuId).setProductType(skuType).build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products).build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();

                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (int i = 0; i < skuDetailsList.size(); ++i) {
                                ProductDetails skuDetails = skuDetailsList.get(i);
                                String sku = skuDetails.getProductId();
                                if (skuId.equals(sku)) {
                                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                    if (skuType.equals(BillingClient.ProductType.SUBS)) {
                                        // A subscription flow needs an offer token, and the first
                                        // offer listed is used.
                                        String offerToken = skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(skuDetails)
                                                .setOfferToken(offerToken)
                                                .build());
                                    } else {
                                        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(skuDetails)
                                                .build());
                                    }
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();
                                    mBillingClient.launchBillingFlow(activity, flowParams);

                                    listener.onCallbackUpdate();
                                }
                            }
                        }
                    }
                });

    }

    // Linear search returning the first cached purchase whose SKU matches, or null. purchasedItems
    // holds only purchases accepted by handlePurchaseInfo or validationListener since the last
    // query.
    private synchronized PurchaseCompat getGooglePurchase(String sku) {
        // private method to search for a purchase in the local cache... this is used to check the token
        // upon consumption -- if the token is not found, or valid, then we dont accept consumption request
        for (PurchaseCompat p : purchasedItems) {
            if (p.getSku().equals(sku)) {
                return p;
            }
        }

        return null;
    }

    // Queries owned purchases. For each purchase returned, it runs handlePurchasesUpdate on the
    // whole list, without external callbacks, and then starts consuming that purchase's SKU. An
    // empty list does nothing and reports nothing.
    public void consumeAllPurchases() {
        queryPurchases(new OnQueryPurchasesListener() {
            @Override
            public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                for (final PurchaseCompat p : purchases) {
                    handlePurchasesUpdate(resultCode, purchases, false);
                    startConsumeFlow(p.mSku);
                }
            }
        });
    }

    @Override
    public void consumeProduct(ConsumeOperation operation) {
        final String productId = operation.getProductId();
        billingAnalytics.onConsumeRequested(productId);
        Logger.log(this, "Consuming product; productId=%s", productId);

        // Rejected before any query, so no request reaches Google for a null or empty ID.
        if (TextUtils.isEmpty(productId)) {
            Logger.warn(this, "Consuming product failed: empty product ID given");
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_PROVIDED);

            billingListener.onConsumeFinished(consumeInfo, false);
            return;
        }

        // Re-queries first because that query empties purchasedItems and handlePurchasesUpdate
        // then refills it. A whitelisted purchase whose receipt is not yet verified is therefore
        // absent, and its consumption fails as unknown.
        queryPurchases(new OnQueryPurchasesListener() {
            @Override
            public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                handlePurchasesUpdate(resultCode, purchases, false);
                startConsumeFlow(productId);
            }
        });
    }

    // Consumes only a purchase found in purchasedItems for this SKU. Anything else is reported as
    // a failure with ORDER_ID_NOT_PROVIDED.
    private void startConsumeFlow(String productId) {
        PurchaseCompat p = getGooglePurchase(productId);
        // we need to perform several checks to ensure that a consumption call is valid
        // just because we are able to consume, does not make it a valid consumption call,
        // we still need to verify the token is within our local cache...
        // if all the checks pass.. then we can consume

        if (p != null) {
            // if the purchase exsist within the user's inventory cache
            consumeAsync(p);

        } else {
            // if the billing store does not find the purchase, then we alert the
            // caller that the request was invalid
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_PROVIDED);

            billingListener.onConsumeFinished(consumeInfo, false);
        }
    }

    // Records the token, then on the worker thread acknowledges a subscription or consumes an
    // in-app purchase. Tokens are added to mTokensToBeConsumed and never removed in this class, so
    // one token is sent at most once per instance, whatever that attempt's outcome.
    private synchronized void consumeAsync(final PurchaseCompat purchase) {
        final String token = purchase.getToken();
        final String productId = purchase.getSku();
        final String orderId = purchase.getOrderId();

        // If we've already scheduled to consume this token, report a failed consumption.
        if (mTokensToBeConsumed.contains(token)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...");

            ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
            billingListener.onConsumeFinished(consumeInfo, false);
            billingAnalytics.onConsumeFailed(productId, "Already scheduled to be consumed");

            return;
        }

        // Mark the token as scheduled before sending the request out to Google.
        mTokensToBeConsumed.add(token);

        // Handles the result of an in-app consume. A failure leaves the purchase in both caches.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String outToken) {
                int resultCode = result.getResponseCode();
                Logger.log(this, "onConsumeResponse resultCode: " + getBillingResponseString(resultCode));
                if (resultCode == BillingClient.BillingResponseCode.OK) {

                    // Drops the purchase from both caches, so a later consume request for this SKU
                    // finds nothing until a new query adds it back.
                    purchasedItems.remove(purchase);

                    removePurchaseInfo(purchase);

                    billingAnalytics.onConsumeSucceeded(productId);
                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                    billingListener.onConsumeFinished(consumeInfo, true);

                } else {
                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                    billingListener.onConsumeFinished(consumeInfo, false);
                }
            }
        };

        // Through executeServiceRequest, so a disconnected client is reconnected before the
        // consume or acknowledge is sent.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Subscriptions are acknowledged, not consumed. Both success paths give the caller
                // the same onConsumeFinished(true).
                if (purchase.isSubscription()) {
                    Purchase p = purchase.getPurchase();
                    // An already acknowledged subscription stays in both caches, unlike the
                    // acknowledge and consume success paths, which remove it.
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken())
                                .build();

                        AcknowledgePurchaseResponseListener listener =
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        // On success the purchase leaves both caches, as with an
                                        // in-app consume.
                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            purchasedItems.remove(purchase);

                                            removePurchaseInfo(purchase);

                                            billingAnalytics.onConsumeSucceeded(productId);
                                            ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                                            billingListener.onConsumeFinished(consumeInfo, true);

                                            Logger.log(this, "acknowledgePurchase " + productId + " OK");
                                        } else {
                                            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                                            ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                                            billingListener.onConsumeFinished(consumeInfo, false);

                                            Logger.log(this, "acknowledgePurchase " + productId + " error:" + result.getDebugMessage());
                                        }
                                    }
                                };

                        mBillingClient.acknowledgePurchase(params, listener);
                    } else {
                        // Already acknowledged: nothing is left to do for this subscription.
                        billingAnalytics.onConsumeSucceeded(productId);
                        billingListener.onConsumeFinished(new ConsumeInfo(productId, orderId), true);
                    }
                } else {
                    // Uses the token captured at the start, the same token recorded in
                    // mTokensToBeConsumed.
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();
                    mBillingClient.consumeAsync(consumeParams, onConsumeListener);
                }
            }
        });

    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        // No payload, no custom params and nothing to replace, so a plain new subscription is
        // launched.
        requestSubscription(productId, activity, null, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String developerPayload,
                                    Map<String, String> customParams, String[] subscriptionsSkusToReplace) {
        Logger.log(this, "Requesting subscription; productId=" + productId);
        PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);

        try {
            // Same product check as requestPurchase. The product must be in productsInfos, which
            // for subscriptions needs an offer with a pricing phase, as addProductInfosV5
            // requires.
            if (productId == null || this.getProduct(productId) == null) {
                // if we get a null or wrong app id, we return a purchase invalid error
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                return;
            }

            currentProductId = productId;

            if (areProductDetailsSupported()) {
                ProductDetails productDetails = mProductDetailsMap.get(productId);
                if (productDetails != null) {

                    ArrayList<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    // The first offer's token is used. A product with no offer list makes this
                    // throw, and the catch below reports FAILED.
                    String offerToken = productDetails.getSubscriptionOfferDetails()
                            .get(0)
                            .getOfferToken();
                    productDetailsParamsList.add(ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build());
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList);

                    // When one of the listed SKUs is owned, its token becomes the old purchase
                    // token, so Play treats the flow as replacing that subscription. If none is
                    // owned, a plain new subscription is launched.
                    if (subscriptionsSkusToReplace != null && subscriptionsSkusToReplace.length > 0) {
                        String token = ownedSubscriptionToken(subscriptionsSkusToReplace);
                        if (token != null) {
                            builder.setSubscriptionUpdateParams(
                                    BillingFlowParams.SubscriptionUpdateParams
                                            .newBuilder()
                                            .setOldPurchaseToken(token)
                                            .build());
                        }
                    }
                    BillingFlowParams billingFlowParams = builder.build();
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                    customParamsByProductId.put(productId, customParams);
                    billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
                }
            } else {
                Logger.log(this, "Google billing launching purchase");
                // The SkuDetails path applies the same replacement logic as the product-details
                // path above.
                BillingFlowParams.Builder builder = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(mSkuDetailsMap.get(productId));
                if (subscriptionsSkusToReplace != null && subscriptionsSkusToReplace.length > 0) {
                    String token = ownedSubscriptionToken(subscriptionsSkusToReplace);
                    if (token != null) {
                        builder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams
                                        .newBuilder()
                                        .setOldPurchaseToken(token)
                                        .build());
                    }
                }
                // Launch the purchase flow
                BillingFlowParams billingFlowParams = builder.build();
                mBillingClient.launchBillingFlow(activity, billingFlowParams);

                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
            }
        } catch (Exception ex) {
            Logger.warn(this, ex);
            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, ex.getMessage());
        }
    }

    /**
     * The purchase token of the owned subscription among the given skus, or null if none is owned.
     */
    private String ownedSubscriptionToken(String[] skus) {
        // Scans every SKU without stopping, so when several are owned the last one in array order
        // wins. Example: with {a, b} and both owned, b's token is returned.
        String token = null;
        for (String sku : skus) {
            PurchaseCompat owned = getGooglePurchase(sku);
            if (owned != null) {
                token = owned.getToken();
            }
        }
        return token;
    }

    @Override
    public void resetSubscriptionExpirations() {
        // Clears the verifier's stored subscriptions first, then the cached expirations. If the
        // first call throws, the second is skipped.
        try {
            validator.removeAllSubscriptions();

            SubscriptionCache.getInstance().resetSubscriptionExpirations();
        } catch (Exception ex) {
            // Debug builds surface the failure to the caller. Release builds only log it.
            if (debug) {
                throw new RuntimeException(ex);
            }

            Logger.warn(this, ex);
        }
    }

    @Override
    public void updateProductsList() {
        Logger.log(this, "Updating product list");

        // Reset the retry backoff
        currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;

        // true lets the final success reach onProductsUpdateFinished. The automatic refresh in
        // setupListener passes false.
        updateProductsList(true);
    }

    // Used only to make log lines readable. Any code not listed gets the fallback string.
    private String getBillingResponseString(int responseID) {
        switch (responseID) {
            case 2:
                return "BillingResponse.SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "BillingResponse.FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "BillingResponse.SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "BillingResponse.OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "BillingResponse.USER_CANCELED";
            case BillingClient.BillingResponseCode.ERROR:
                return "BillingResponse.ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "BillingResponse.ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "BillingResponse.ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BillingResponse.BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "BillingResponse.ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "BillingResponse.DEVELOPER_ERROR";
            case 12:
                return "BillingResponse.SERVICE_UNAVAILABLE";
        }

        return "BillingResponse.UNKOWN";
    }

    // Chains two queries: SUBS first, then INAPP from inside its callback, so both sets land in
    // productsInfos before success is reported. Only the INAPP code decides the outcome. A failed
    // SUBS query is logged and skipped, while a failed INAPP query schedules a retry of both. The
    // two branches differ only in log text, and both use product-details queries.
    private void updateProductsList(final boolean callExternalListener) {

        // Send the list of subscriptions request
        if (areProductDetailsSupported()) {
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, productIds, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult subsDetailResult, QueryProductDetailsResult subsDetailQueryProductDetailsResult) {
                    List<ProductDetails> subSkuDetails = subsDetailQueryProductDetailsResult.getProductDetailsList();
                    int resultCode = subsDetailResult.getResponseCode();
                    // The list is swapped here, before INAPP returns, so getProduct sees only
                    // subscriptions in the gap. Callers holding the old list keep its old
                    // contents.
                    productsInfos = new LinkedList<>();
                    Logger.log(this, "onProductDetailsResponse(SUBS) resultCode: " + getBillingResponseString(resultCode));
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        addProductInfosV5(subSkuDetails);
                    }

                    queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIds, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult inappDetailResult, QueryProductDetailsResult inappDetailQueryProductDetailsResult) {
                            List<ProductDetails> inappSkuDetails = inappDetailQueryProductDetailsResult.getProductDetailsList();
                            int resultCode = inappDetailResult.getResponseCode();
                            Logger.log(this, "onProductDetailsResponse(INAPP) resultCode: " + getBillingResponseString(resultCode));
                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                // A full success resets the backoff, so the next failure waits 1
                                // second again.
                                currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
                                addProductInfosV5(inappSkuDetails);
                                // false when called from setupListener, so the refresh made on
                                // connect does not fire onProductsUpdateFinished.
                                if (callExternalListener) {
                                    billingListener.onProductsUpdateFinished(true);
                                }
                            } else {
                                // The caller is never told of a failure. It hears only true, once
                                // a later retry succeeds.
                                retryUpdateProductsList(callExternalListener);
                            }
                        }
                    });
                }
            });
        } else {
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, productIds, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult subsDetailResult, QueryProductDetailsResult subsDetailQueryProductDetailsResult) {
                    List<ProductDetails> subSkuDetails = subsDetailQueryProductDetailsResult.getProductDetailsList();
                    int resultCode = subsDetailResult.getResponseCode();
                    productsInfos = new LinkedList<>();
                    Logger.log(this, "onSkuDetailsResponse(SUBS) resultCode: " + getBillingResponseString(resultCode));
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        addProductInfosV5(subSkuDetails);
                    }

                    queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIds, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult inappDetailResult, QueryProductDetailsResult inappDetailQueryProductDetailsResult) {
                            List<ProductDetails> inappSkuDetails = inappDetailQueryProductDetailsResult.getProductDetailsList();
                            int resultCode = inappDetailResult.getResponseCode();
                            Logger.log(this, "onSkuDetailsResponse(INAPP) resultCode: " + getBillingResponseString(resultCode));
                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
                                addProductInfosV5(inappSkuDetails);
                                if (callExternalListener) {
                                    billingListener.onProductsUpdateFinished(true);
                                }
                            } else {
                                retryUpdateProductsList(callExternalListener);
                            }
                        }
                    });
                }
            });
        }
    }

    // The delay uses the current backoff, and the doubling happens after the retry fires, so
    // successive waits are 1, 2, 4, 8, 16, 32, 32 seconds until an INAPP success resets the
    // backoff.
    private void retryUpdateProductsList(final boolean callExternalListener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                updateProductsList(callExternalListener);
                currentUpdateProductsBackoff = currentUpdateProductsBackoff * 2;
                currentUpdateProductsBackoff = Math.min(currentUpdateProductsBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentUpdateProductsBackoff, TimeUnit.SECONDS);
    }

    // Adds each SkuDetails to productsInfos and mSkuDetailsMap. Analytics takes the first currency
    // it is given, while currencyCode keeps the last one seen.
    private void addProductInfos(List<SkuDetails> details) {
        for (SkuDetails d : details) {
            ProductInfo product = new ProductInfo(d.getSku(), d.getPrice(),
                    Long.toString(d.getPriceAmountMicros()), d.getTitle(),
                    d.getPriceCurrencyCode());
            productsInfos.add(product);

            if (!billingAnalytics.isCurrencySet()) {
                billingAnalytics.setCurrency(d.getPriceCurrencyCode());
            }

            this.currencyCode = d.getPriceCurrencyCode();
            mSkuDetailsMap.put(d.getSku(), d);
        }

        Logger.log(this, "Adding %d products, totalling %d products",
                details.size(), productsInfos.size());
    }

    // Subscription prices come from the first pricing phase of the first offer. A subscription
    // lacking any of these is left out of productsInfos but still stored in mProductDetailsMap, so
    // getProduct misses it and requests for it fail as not found.
    private void addProductInfosV5(List<ProductDetails> details) {
        for (ProductDetails d : details) {
            String productType = d.getProductType();
            if (productType.equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = d.getSubscriptionOfferDetails();
                if (subscriptionOfferDetailsList != null && subscriptionOfferDetailsList.size() > 0) {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionOfferDetailsList.get(0);
                    if (subscriptionOfferDetails != null) {
                        ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                        if (pricingPhases != null) {
                            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                            if (pricingPhaseList != null && pricingPhaseList.size() > 0) {
                                ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                                if (pricingPhase != null) {
                                    ProductInfo product = new ProductInfo(d.getProductId(), pricingPhase.getFormattedPrice(),
                                            Long.toString(pricingPhase.getPriceAmountMicros()), d.getTitle(),
                                            pricingPhase.getPriceCurrencyCode());
                                    productsInfos.add(product);

                                    if (!billingAnalytics.isCurrencySet()) {
                                        billingAnalytics.setCurrency(pricingPhase.getPriceCurrencyCode());
                                    }

                                    this.currencyCode = pricingPhase.getPriceCurrencyCode();
                                }
                            }
                        }
                    }
                }
            } else {
                // In-app prices come from the one-time offer details, so the price, the micros
                // amount and the currency all come from that single offer.
                ProductInfo product = new ProductInfo(d.getProductId(), d.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        Long.toString(d.getOneTimePurchaseOfferDetails().getPriceAmountMicros()), d.getTitle(),
                        d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                productsInfos.add(product);

                if (!billingAnalytics.isCurrencySet()) {
                    billingAnalytics.setCurrency(d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                }

                this.currencyCode = d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
            // Stored for every returned product, including subscriptions that were left out of
            // productsInfos.
            mProductDetailsMap.put(d.getProductId(), d);
        }

        Logger.log(this, "Adding V5 %d products, totalling %d products", details.size(), productsInfos.size());
    }

    @Override
    public void updatePurchasesList() {
        Logger.log(this, "Updating purchases");
        billingAnalytics.onRestorePurchasesRequested();
        currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
        queryPurchases(defaultQueryListener);
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Returns the field itself. A later refresh swaps in a new list, so a reference kept by
        // the caller does not see later results.
        return productsInfos;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        // Linear search by SKU. Returns null when the ID is absent or no product query has
        // returned yet, and a null productId never matches.
        Logger.log(this, "Retrieving product; productId=" + productId);

        for (ProductInfo product : productsInfos) {
            if (product.getSku().equals(productId)) {
                return product;
            }
        }

        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        // Returns the field itself. Each successful purchases query replaces it with a new list.
        return purchasedProducts;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        Logger.log(this, "Getting purchase with id: " + productId);
        // Returns the first cached entry whose SKU matches, or null. Each entry's SKU is logged
        // while searching.
        for (PurchaseInfo purchase : purchasedProducts) {
            Logger.log(this, "PurchaseCompat id: " + purchase.getSku());
            if (purchase.getSku().equals(productId)) {
                return purchase;
            }
        }

        return null;
    }

    @Override
    public synchronized void onDestroy() {
        // The client is ended and nulled only when ready. A null client makes
        // startServiceConnection and both query runnables return early. If it was not ready, the
        // client stays as it is.
        validator.stopVerifier();

        //`isReady` returns `true` if this client is currently connected to Google Play and `false` otherwise.

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        SubscriptionCache.destroy();
    }

    // Everything runs on the single worker thread, so requests execute in submission order. When
    // disconnected, the request waits for a new connection, and the reconnect action reruns
    // setupListener before queueing it. setupListener's own queries are therefore queued ahead of
    // this request.
    private void executeServiceRequest(final Runnable runnable) {
        if (mIsServiceConnected) {
            mExecutor.execute(runnable);
        } else {
            // If billing service was disconnected, reconnect first and run the request afterwards.
            currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    setupListener.run();
                    mExecutor.execute(runnable);
                }
            });
        }
    }

    // The state listener keeps executeOnSuccess. Each disconnect retries with it, so it runs again
    // after every reconnection, not just the first. A null client makes this do nothing.
    private void startServiceConnection(final Runnable executeOnSuccess) {
        if (mBillingClient == null) {
            return;
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int resultCode = billingResult.getResponseCode();
                Logger.log(this, "onBillingSetupFinished resultCode: " + getBillingResponseString(resultCode));
                // Runs the success action on the worker thread, so it is ordered with other queued
                // requests.
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    mIsServiceConnected = true;
                    // Reset backoff in case this is in a retry schedule.
                    currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
                    if (executeOnSuccess != null) {
                        mExecutor.execute(executeOnSuccess);
                    }
                } else {
                    // A failed setup is retried indefinitely with backoff, and mIsServiceConnected
                    // stays false meanwhile.
                    retryServiceConnection(executeOnSuccess);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                retryServiceConnection(executeOnSuccess);
            }
        });
    }

    // Schedules a new connection attempt in case of failure to connect
    private void retryServiceConnection(final Runnable runnable) {
        // Same doubling as the other retries: waits of 1, 2, 4 up to 32 seconds, reset to 1 on a
        // successful setup or by executeServiceRequest.
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                startServiceConnection(runnable);
                // Schedule calls are set to double each time we retry.
                currentServiceConnectionBackoff = currentServiceConnectionBackoff * 2;
                currentServiceConnectionBackoff = Math.min(currentServiceConnectionBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentServiceConnectionBackoff, TimeUnit.SECONDS);
    }

    // Waits for a connection through executeServiceRequest. It builds one Product entry per ID,
    // all of the same type, and hands the response to the caller's listener unchanged.
    private void queryProductDetailsAsync(final String skuType, final List<String> skuList, final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (mBillingClient == null) {
                        return;
                    }

                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String productId : skuList) {
                        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(skuType).build());
                    }

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(products).build();

                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            listener.onProductDetailsResponse(billingResult, queryProductDetailsResult);
                        }
                    });
                }
            }
        });
    }

    // Synchronous check made inside the INAPP purchases callback. Any code other than OK counts as
    // unsupported, and the SUBS query is then skipped.
    private boolean areSubscriptionsSupported() {
        BillingResult result = mBillingClient.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS);
        int resultCode = result.getResponseCode();
        Logger.log(this, "areSubscriptionsSupported resultCode: " + getBillingResponseString(resultCode));

        if (resultCode != BillingClient.BillingResponseCode.OK) {
            Logger.warn(this, "areSubscriptionsSupported() got an error response: " + resultCode);
        }

        return resultCode == BillingClient.BillingResponseCode.OK;
    }

    // Decides, on every purchase request and product refresh, whether flows are built from
    // ProductDetails or from SkuDetails.
    private boolean areProductDetailsSupported() {
        BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        int resultCode = result.getResponseCode();
        Logger.log(this, "areProductDetailsSupported resultCode: " + getBillingResponseString(resultCode));

        if (resultCode != BillingClient.BillingResponseCode.OK) {
            Logger.warn(this, "areProductDetailsSupported() got an error response: " + resultCode);
        }

        return resultCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Warning: Many of these calls are synchronized, so do not call this method from any other
     * synchronized method.
     */
    public void queryPurchases(OnQueryPurchasesListener listener) {
        // Queued through executeServiceRequest, so it waits for a connection and runs after
        // earlier queued requests.
        executeServiceRequest(createQueryPurchasesRunnable(listener));
    }

    // Queries INAPP and then, if supported, SUBS purchases, tags them "inapp" or "subs", and gives
    // the merged list to the listener with OK. A failed INAPP query is retried with backoff and
    // the listener is not called, so every listener call in this class carries OK.
    private Runnable createQueryPurchasesRunnable(final OnQueryPurchasesListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleBillingV3.this) {
                    if (mBillingClient == null) {
                        return;
                    }

                    QueryPurchasesParams queryPurchasesParams =
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            long before = System.currentTimeMillis();
                            List<PurchaseCompat> allPurchases = new LinkedList<>();
                            Logger.log(this, "Querying purchases elapsed time: " + (System.currentTimeMillis() - before) + "ms");
                            // On a bad result code, quit and retry later
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Logger.warn(GoogleBillingV3.this, "Billing client was null or result code (" + getBillingResponseString(billingResult.getResponseCode()) + ") was bad - quitting");
                                billingAnalytics.onRestorePurchasesFailed(0, "No result retrieved");
                                retryQueryPurchases(listener);
                                return;
                            }

                            // Both caches are emptied here, before the SUBS query returns and
                            // before the listener rebuilds them, so lookups in between find
                            // nothing.
                            currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
                            purchasedItems = new LinkedList<>();
                            purchasedProducts = new LinkedList<>();

                            for (Purchase purchase : purchases) {
                                // Each purchase carries the currencyCode current at this moment.
                                allPurchases.add(new PurchaseCompat("inapp", purchase, currencyCode));
                            }

                            // Check for subscriptions support
                            if (areSubscriptionsSupported()) {
                                QueryPurchasesParams queryPurchasesParams =
                                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

                                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResultSubs, List<Purchase> subPurchases) {
                                        long beforeSubs = System.currentTimeMillis();

                                        Logger.log(this, "Querying purchases_subs elapsed time: " + (System.currentTimeMillis() - beforeSubs) + "ms");

                                        // Added after the in-app purchases, so the listener gets
                                        // in-app entries first.
                                        for (Purchase purchase : subPurchases) {
                                            allPurchases.add(new PurchaseCompat("subs", purchase, currencyCode));
                                        }

                                        Logger.warn(GoogleBillingV3.this, "Query inventory was successful.");

                                        // Ok, all subscriptions done.
                                        listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, allPurchases);
                                    }
                                });
                            } else {
                                Logger.warn(GoogleBillingV3.this, "Query inventory was successful.");

                                // Ok, subscriptions not supported, finish load purchases.
                                listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, allPurchases);
                            }
                        }
                    });
                }
            }
        };
    }

    // Same backoff pattern as the other retries. The listener passed in is reused, so the eventual
    // success reaches the same handler.
    private void retryQueryPurchases(final OnQueryPurchasesListener listener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                queryPurchases(listener);
                currentQueryPurchasesBackoff = currentQueryPurchasesBackoff * 2;
                currentQueryPurchasesBackoff = Math.min(MAX_BACKOFF_WAIT, currentQueryPurchasesBackoff);
            }
        }, currentQueryPurchasesBackoff, TimeUnit.SECONDS);
    }

    // Merges a purchase list into local state. PURCHASED items that pass isValid go into both
    // caches and have their flags cleared. CANCELED and REFUNDED items set both flags once.
    // Non-whitelisted items are also added to purchasedProducts and reported as completed flows,
    // while whitelisted items are reported later through validationListener.
    private void handlePurchasesUpdate(int purchaseResultCode, List<PurchaseCompat> allPurchases, boolean callExternalListener) {
        Logger.log(this, "handlePurchasesUpdate resultCode: " + getBillingResponseString(purchaseResultCode));
        if (purchaseResultCode == BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onRestorePurchasesSucceeded();
            List<PurchaseInfo> purchasedProductsFromGoogle = new ArrayList<>();
            for (PurchaseCompat purchaseItem : allPurchases) {
                // Subscriptions use the expiration time saved in the local cache, not the device time.
                if (purchaseItem != null && purchaseItem.isSubscription()) {
                    purchaseItem.setSubscriptionExpireTime(SubscriptionCache.getInstance()
                            .getCachedSubscriptionExpirationTime(purchaseItem.getSku()));
                }

                if (purchaseItem != null) {
                    String productId = purchaseItem.getSku();
                    int purchaseState = purchaseItem.getPurchaseState();

                    switch (purchaseState) {
                        // A whitelisted purchase not yet verified is skipped here. isValid has
                        // started its check, and validationListener adds the purchase later.
                        case PURCHASED:
                            if (isValid(purchaseItem)) {
                                handlePurchaseInfo(purchaseItem, productId);
                            }
                            break;
                        // User canceled the transaction.
                        case CANCELED:
                            // Only handle it if it wasn't handled before
                            if (!isCanceled(productId)) {
                                if (callExternalListener) {
                                    billingListener.onCancelProduct(productId);
                                }
                                // Both flags are set to true for a cancel and for a refund, so
                                // neither case fires again until a valid purchase of the product
                                // clears them.
                                refund(productId, true);
                                cancel(productId, true);
                            }
                            break;
                        // The transaction was refunded.
                        case REFUNDED:
                            // Only handle it if it wasn't handled before
                            if (!isRefunded(productId)) {
                                if (callExternalListener) {
                                    billingListener.onRefundProduct(productId);
                                }
                                refund(productId, true);
                                cancel(productId, true);
                            }
                            break;
                    }

                    if (!isValidatable(purchaseItem)) {
                        // Only a purchase flow leaves custom params for its product.
                        boolean purchaseFlow = customParamsByProductId.containsKey(productId);
                        // remove both reports the params and clears them, so a second update for
                        // the same product finds purchaseFlow false and fires no second SUCCESS.
                        billingAnalytics.onPurchaseFlowCompleted(purchaseItem.getSku(), purchaseItem.getOrderId(),
                                customParamsByProductId.remove(productId));

                        // Built without subscription data. addPurchaseInfo skips it when
                        // purchasedProducts already holds an equal entry.
                        PurchaseInfo purchaseInfo = new PurchaseInfo(productId, purchaseItem.getOrderId(),
                                purchaseItem.getToken());
                        this.addPurchaseInfo(purchaseInfo);
                        // For non-whitelisted SKUs, success is reported here and only for
                        // purchases that came from a launched flow. Canceled and refunded states
                        // never report SUCCESS.
                        if (purchaseFlow && purchaseState == PURCHASED) {
                            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SUCCESS);
                        }
                    }
                }
            }

            // Callers that pass false, such as setupListener and purchaseUpdated, hear only the
            // per-product callbacks.
            if (callExternalListener) {
                billingListener.onPurchasesUpdateFinished(true);
            }
        } else {
            billingAnalytics.onRestorePurchasesFailed(purchaseResultCode, "failed");
            if (callExternalListener) {
                billingListener.onPurchasesUpdateFinished(false);
            }
        }
    }

    // Records an accepted purchase in both caches, with subscription data, and clears both flags.
    // The clearing is what lets a later cancel or refund be reported.
    private void handlePurchaseInfo(PurchaseCompat purchaseItem, String productId) {
        addPurchaseInfo(new PurchaseInfo(productId, purchaseItem.mOrderId, purchaseItem.mToken,
                purchaseItem.isSubscription(), purchaseItem.getSubscriptionExpireTime()));

        addPurchaseItems(purchaseItem);

        refund(productId, false);

        cancel(productId, false);
    }

    // Synchronized with getGooglePurchase and consumeAsync. Duplicates are skipped using
    // PurchaseCompat equality.
    private synchronized void addPurchaseItems(PurchaseCompat p) {
        if (!purchasedItems.contains(p)) {
            purchasedItems.add(p);
        }
    }


    // apply() writes asynchronously, but the in-memory preferences update at once, so isRefunded
    // sees the new value right away.
    private void refund(String productId, boolean isRefunded) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Refund", isRefunded);
        editor.apply();
    }

    private void cancel(String productId, boolean isCanceled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Cancel", isCanceled);
        editor.apply();
    }

    // Defaults to true. See the CANCELED case in handlePurchasesUpdate for what this means.
    private boolean isCanceled(String productId) {
        return sharedPreferences.getBoolean(productId + "Cancel", true);
    }

    private boolean isRefunded(String productId) {
        return sharedPreferences.getBoolean(productId + "Refund", true);
    }

    // Non-whitelisted purchases are valid at once. A whitelisted purchase counts only if
    // ReceiptVerifier already lists one with the same id. Otherwise a check is started, false is
    // returned, and the result arrives later through validationListener.
    private boolean isValid(PurchaseCompat purchase) {
        if (isValidatable(purchase)) {
            if (purchase.isSubscription()) {
                // Subscriptions also get an expiry check of their own, rate-limited by
                // shouldVerifySubscription, before the verified list is consulted.
                updateSubscriptionExpiration(purchase);
            }

            List<PurchaseCompat> cachedPurchases = validator.getVerifiedPurchases();

            for (PurchaseCompat cachedPurchase : cachedPurchases) {
                if (cachedPurchase.getId().equals(purchase.getId())) {
                    return true;
                }
            }

            // The purchase is not cached now. onValidReceipt adds it to both caches if the check
            // passes.
            validatePurchase(purchase);

            return false;
        } else {
            return true;
        }
    }

    // false for every SKU when no whitelist was given.
    private boolean isValidatable(PurchaseCompat purchase) {
        return validatorSkuWhiteList != null && validatorSkuWhiteList.contains(purchase.getSku());
    }

    private void validatePurchase(final PurchaseCompat p) {
        validator.verifyReceipt(p, validationListener);
    }

    // Receives the results of receipt checks started by isValid and by
    // validator.retryUnverifiedPurchases in setupListener.
    private final ReceiptVerifier.ReceiptValidatorListener validationListener = new ReceiptVerifier.ReceiptValidatorListener() {
            @Override
            public void onValidReceipt(PurchaseCompat result) {
                PurchaseInfo purchase = new PurchaseInfo(result.getSku(), result.getOrderId(),
                        result.getToken(), result.isSubscription(), result.getSubscriptionExpireTime());

                addPurchaseInfo(purchase);

                addPurchaseItems(result);

                // A whitelisted purchase reports SUCCESS here, whether or not a flow was launched
                // in this session.
                billingListener.onPurchaseFinished(purchase, PurchaseResult.SUCCESS);

                billingAnalytics.onReceiptValidationSucceeded(result.getSku(), result.getOrderId());

                // Removing the params ends the flow tracking, so a later update for this product
                // is not treated as a new flow completion.
                Map<String, String> customParams = customParamsByProductId.remove(result.getSku());
                billingAnalytics.onPurchaseFlowCompleted(result.getSku(), result.getOrderId(), customParams);

                if (result.isSubscription()) {
                    // Get cached expiration, returns 0 if cache was reset
                    long cachedExpiration = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(result.getSku());

                    // Compare incoming result expiration against the cached expiration.  We should only allow
                    // updates to the cache if the incoming expiration is greater than the cached one.
                    if (result.getSubscriptionExpireTime() > cachedExpiration) {
                        // Example: with 1000 cached, an incoming 2000 is stored and the listener
                        // is told. An incoming 900 changes nothing.
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(result.getSku(), result.getSubscriptionExpireTime());

                        billingListener.onSubscriptionExpirationUpdated(purchase);
                    }
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat result) {
                PurchaseInfo purchase = new PurchaseInfo(result.getSku(), result.getOrderId(),
                        result.getToken(), result.isSubscription(), result.getSubscriptionExpireTime());

                // The purchase is not added to either cache, so it stays unowned and cannot be
                // consumed.
                billingListener.onPurchaseFinished(purchase, PurchaseResult.RECEIPT_INVALID);

                billingAnalytics.onReceiptValidationDenied(result.getSku(), result.getOrderId());
            }

            @Override
            public void onException(Exception ex) {
                // Passed to the caller without changing any cache, so a later query or retry can
                // check the purchase again.
                billingListener.onException(ex);

                billingAnalytics.onReceiptValidationFailed(ex.getMessage());
            }
    };

    // Duplicates are skipped using PurchaseInfo equality.
    private void addPurchaseInfo(PurchaseInfo p) {
        if (!purchasedProducts.contains(p)) {
            purchasedProducts.add(p);
        }
    }

    // Removes a new three-argument PurchaseInfo, so removal relies on PurchaseInfo.equals matching
    // entries built with either constructor.
    private void removePurchaseInfo(PurchaseCompat purchase) {
        PurchaseInfo p = new PurchaseInfo(purchase.getSku(), purchase.getOrderId(), purchase.getToken());
        purchasedProducts.remove(p);
    }

    // Runs a separate receipt check only when shouldVerifySubscription allows it. Its effects are
    // limited to the expiry cache, the verification timestamp, purchasedProducts and the
    // expiration callback. It never reports purchase success.
    private void updateSubscriptionExpiration(final PurchaseCompat p) {
        if (!shouldVerifySubscription(p.getSku(), p.getSubscriptionExpireTime())) {
            return;
        }

        validator.verifyReceipt(p, new ReceiptVerifier.ReceiptValidatorListener() {
            @Override
            public void onValidReceipt(PurchaseCompat result) {
                PurchaseInfo info = new PurchaseInfo(result.getSku(), result.getOrderId(), result.getToken(),
                        result.isSubscription(), result.getSubscriptionExpireTime());

                if (result.isSubscription()) {
                    // Get cached expiration, returns 0 if cache was reset
                    long cachedExpiration = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(result.getSku());

                    // Compare incoming result expiration against the cached expiration.  We should only allow
                    // updates to the cache if the incoming expiration is greater than the cached one.
                    if (result.getSubscriptionExpireTime() > cachedExpiration) {
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(result.getSku(), result.getSubscriptionExpireTime());

                        addPurchaseInfo(info);

                        billingListener.onSubscriptionExpirationUpdated(info);
                    }
                    // The timestamp is updated whether or not the expiry changed, which starts the
                    // next waiting period.
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(result.getSku());
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat result) {
                if (result.isSubscription()) {
                    // Invalid results also update the timestamp, so a failing receipt is not
                    // rechecked before the buffer passes.
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(result.getSku());
                }
            }

            @Override
            public void onException(Exception ex) {
                billingListener.onException(ex);

                billingAnalytics.onReceiptValidationFailed(ex.getMessage());
            }
        });
    }

    /**
     * There are specific conditions that we need to check for when we go to verify a subscription.
     * 1. Check to see if cache needs to be reset
     * 2. Check to see if we have verified this receipt before
     * 3. Check to see if time buffer we have set has been passed since last verification call.
     */
    private boolean shouldVerifySubscription(String productId, long currentExpiration) {
        // Example: last check 3 h ago with expiry 5 days away gives a 4 h buffer, so 3 h < 4 h
        // returns false. With expiry 1 day away the buffer is 1 h, so it returns true. A gap
        // exactly equal to the buffer returns false.
        boolean shouldVerify = true;

        try {
            // Check if we should be resetting subscriptions
            boolean isCacheReset = SubscriptionCache.getInstance().resetSubscriptionCacheIfNecessary(payloadBuilder);
            // A reset always forces a check, whatever the timestamps say.
            if (isCacheReset) {
                return true;
            }

            // Verify if this product has never been verified before.
            long timestamp = SubscriptionCache.getInstance().getSubscriptionCache().optLong(productId);
            // optLong gives 0 for a product with no stored timestamp, so a subscription never
            // checked before is checked now.
            if (timestamp == 0) {
                return true;
            }

            // Get current time.
            long currentTimestamp = System.currentTimeMillis();

            // Find the time difference since last verification of this receipt.
            long timeDiff = currentTimestamp - timestamp;

            // If there is more than 2 days left until expiration, then wait a longer time to reverify.
            long subscriptionExpirationDiff = currentExpiration - currentTimestamp;
            long twoDays = TimeUnit.DAYS.toMillis(2);
            // Check which buffer to use
            long timeBuffer;
            if (subscriptionExpirationDiff > twoDays) {
                // Use longer time buffer if not near expiring.
                timeBuffer = TimeUnit.HOURS.toMillis(4);
            } else {
                // Use a smaller time buffer if close to expiration time.
                timeBuffer = TimeUnit.HOURS.toMillis(1);
            }

            // Only allow verification if the time different is greater than the time buffer we want.
            if (timeDiff > timeBuffer) {
                shouldVerify = true;
            } else {
                shouldVerify = false;
            }

        } catch (Exception ex) {
            // Any failure keeps the initial true, so an error leads to a verification rather than
            // skipping one.
            Logger.warn(this, ex);
        }

        return shouldVerify;
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        // The builder goes to the verifier and is kept here for the cache-reset check in
        // shouldVerifySubscription.
        validator.setPayloadBuilder(payloadBuilder);
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        // Forwarded only to the verifier. This class does not keep it.
        validator.setCustomPlayerIdProvider(customPlayerIdProvider);
    }

    // Set through setAdId, which also forwards it to the verifier.
    private String adId;

    public void setAdId(String adId) {
        this.adId = adId;
        validator.setAdId(adId);
    }

    // Runs on the worker thread after each successful connection. It tells the listener, refreshes
    // products without an external callback, retries pending receipt checks, and re-queries
    // purchases with callExternalListener false.
    private Runnable setupListener = new Runnable() {
        @Override
        public void run() {
            // This is the default handler for connecting service...
            billingListener.onBillingStarted(mIsServiceConnected);

            // Automatically refresh the SKU list at this point. The user can choose to call this method
            // again if they like.
            if (mIsServiceConnected) {
                // false, so this automatic refresh never fires onProductsUpdateFinished.
                updateProductsList(false);

                // Purchases saved before a receipt check finished are checked again.
                validator.retryUnverifiedPurchases(validationListener);

                // The connect-time purchase refresh fires no onPurchasesUpdateFinished. Only
                // updatePurchasesList does that.
                queryPurchases(new OnQueryPurchasesListener() {
                    @Override
                    public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                        handlePurchasesUpdate(resultCode, purchases, false);
                    }
                });
            }
        }
    };

    // The only handler that passes true, so caller callbacks and onPurchasesUpdateFinished fire
    // only for explicit updatePurchasesList calls.
    private OnQueryPurchasesListener defaultQueryListener = new OnQueryPurchasesListener() {
        @Override
        public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
            handlePurchasesUpdate(resultCode, purchases, true);
        }
    };

    // Within this class, implementations are called only after a successful INAPP query, so
    // resultCode is always OK here.
    interface OnQueryPurchasesListener {
        void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases);
    }

    // Called by newPurchase right after a flow launches, not when the purchase completes.
    interface OnCallbackListener {
        void onCallbackUpdate();
    }


    // Receives the result of every billing flow. OK results become PurchaseCompat and go to
    // handlePurchasesUpdate with callExternalListener false, and success reaches the caller from
    // there or from validationListener. Other codes are reported against currentProductId.
    private final PurchasesUpdatedListener purchaseUpdated = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int resultCode = billingResult.getResponseCode();
            // Separate from the purchasedProducts field it shares a name with, and holds only this
            // callback's purchases.
            List<PurchaseCompat> purchasedProducts = new LinkedList<>();
            PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
            Logger.log(this, "onPurchasesUpdated resultCode: " + getBillingResponseString(resultCode));

            if (resultCode == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Built without the "inapp" or "subs" tag that query results carry.
                        purchasedProducts.add(new PurchaseCompat(purchase, currencyCode));
                        // Analytics is given only the first product of each purchase.
                        billingAnalytics.onPurchaseSucceeded(purchase.getProducts().get(0), purchase.getOrderId(),
                                purchase.getPurchaseTime(), "purchased");
                    }
                }
                // Also runs when purchases is null. The empty list still fires
                // onRestorePurchasesSucceeded.
                handlePurchasesUpdate(resultCode, purchasedProducts, false);
            } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
// Handle an error caused by a user cancelling the purchase flow.
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

                // USER_CANCELED is the only failure code also reported to analytics here.
                billingAnalytics.onPurchaseFailed_UserCanceled(currentProductId);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.USER_CANCELED);
            } else if (resultCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                Logger.log(this, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
                // ITEM_UNAVAILABLE is reported to the caller as SKU_INVALID.
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SKU_INVALID);
            } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
// Handle an error caused by the item being already owned.
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.PRODUCT_ALREADY_OWNED);
            } else {
// Handle any other error codes.
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            }
        }
    };
}
