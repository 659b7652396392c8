package com.syrenor.libs.billing.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.syrenor.libs.analytics.AnalyticsListener;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Google Play answers a purchase flow (Play is absent here, so its answer is handed to the
 * billing's purchase listener as the client library would).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV3Test {
    private final List<String> finished = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        GDPRHelperWrapper.instance = null;
        SubscriptionCache.destroy();
    }

    private GoogleBillingV3 billing(Activity activity) {
        GDPRHelperWrapper.Init(activity);
        AnalyticsManager manager = AnalyticsManager.init(activity, GDPRHelperWrapper.instance).finishInit();
        manager.addListener(new AnalyticsListener() {
            public void onSessionStarted() { }

            public void onSessionEnded() { }

            public void onEventPosted(String event, Map<String, String> attributes, boolean once) {
                events.add(event);
            }
        });
        BillingAnalytics analytics = new BillingAnalytics(manager);
        return new GoogleBillingV3(activity, Collections.singletonList("gems_100"), "key", analytics,
                new BillingListener() {
                    public void onBillingStarted(boolean success) { }

                    public void onCancelProduct(String sku) { }

                    public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) { }

                    public void onException(Exception exception) { }

                    public void onProductsUpdateFinished(boolean success) { }

                    public void onPurchaseFinished(PurchaseInfo info, PurchaseResult result) {
                        finished.add(info.getSku() + ";" + info.getOrderId() + ";" + result);
                    }

                    public void onPurchasesUpdateFinished(boolean success) { }

                    public void onRefundProduct(String sku) { }

                    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) { }
                }, new ApolloReceiptVerifierServer(), Collections.singletonList("vip_monthly"), "fiu", null, "model", null, false);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoughtProductOutsideTheWhitelistFinishesThePurchaseOnce() throws Exception {
        GoogleBillingV3 billing = billing(Robolectric.buildActivity(Activity.class).setup().get());
        // The state requestPurchase leaves once it has launched Play's purchase flow for gems_100.
        Field params = GoogleBillingV3.class.getDeclaredField("customParamsByProductId");
        params.setAccessible(true);
        ((Map<String, Map<String, String>>) params.get(billing)).put("gems_100", null);
        Field updated = GoogleBillingV3.class.getDeclaredField("purchaseUpdated");
        updated.setAccessible(true);
        PurchasesUpdatedListener play = (PurchasesUpdatedListener) updated.get(billing);

        List<Purchase> bought = Collections.singletonList(new Purchase("{\"orderId\":\"GPA.7\",\"productId\":\"gems_100\","
                + "\"purchaseToken\":\"tok-7\",\"purchaseState\":0,\"purchaseTime\":1}", "c2ln"));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        play.onPurchasesUpdated(ok, bought);
        // A later update of the same owned product is no new purchase.
        play.onPurchasesUpdated(ok, bought);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("gems_100;GPA.7;SUCCESS"), finished);
        assertEquals("tok-7", billing.getPurchase("gems_100").getToken());
        billing.onDestroy();
    }

    /** A subscription that replaces none that is owned launches Play's flow as a plain subscription. */
    @Test
    public void aSubscriptionWithNoOwnedOneToReplaceIsLaunched() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleBillingV3 billing = billing(activity);
        // The state Play's answer to the product query leaves (Play is absent here, so its flow does not open).
        Method products = GoogleBillingV3.class.getDeclaredMethod("addProductInfos", List.class);
        products.setAccessible(true);
        products.invoke(billing, Collections.singletonList(new SkuDetails("{\"productId\":\"vip_monthly\","
                + "\"type\":\"subs\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\","
                + "\"title\":\"VIP\"}")));

        billing.requestSubscription("vip_monthly", activity);
        billing.requestSubscription("vip_monthly", activity, null, null, new String[]{"vip_weekly"});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("IAP_01_PurchaseInitiated", "IAP_01_PurchaseInitiated"), events);
        billing.onDestroy();
    }
}
