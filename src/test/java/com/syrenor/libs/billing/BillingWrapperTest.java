package com.syrenor.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.syrenor.libs.analytics.AnalyticsListener;
import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.unity.BillingWrapper;
import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The Unity billing jobs through BillingWrapper; Amazon answers from the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class BillingWrapperTest {
    private static final String B = "ApolloBillingManagerBinding.";
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final Map<String, Map<String, String>> eventParams = new HashMap<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GDPRHelperWrapper.Init(activity);
        AnalyticsWrapper.Init(activity, "", false);
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            public void onSessionStarted() { }

            public void onSessionEnded() { }

            public void onEventPosted(String event, Map<String, String> attributes, boolean once) {
                events.add(event);
                eventParams.put(event, new HashMap<>(attributes));
            }
        });
    }

    @After
    public void tearDown() {
        BillingWrapper.instance = null;
        GDPRHelperWrapper.instance = null;
    }

    private static List<String> unity() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(B)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private void initAmazon() {
        BillingWrapper.InitAmazon(activity, new String[]{"gems_100", "gems_500", "no_such_sku"}, new String[0], false);
    }

    private static Receipt receipt(String id, String sku, boolean canceled) {
        return new Receipt(id, sku, new Date(1000), canceled);
    }

    private static void updates(Receipt... receipts) {
        PurchasingService.getListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new HashSet<>(Arrays.asList(receipts))));
    }

    @Test
    public void amazonStartsAndLoadsTheCatalogue() {
        initAmazon();
        assertEquals("", BillingWrapper.GetProductsList());
        assertTrue(BillingWrapper.IsAvailable());
        BillingWrapper.UpdateProducts();
        assertEquals(Arrays.asList(B + "onBillingStarted(true)", B + "onProductsUpdateFinished(true)"), unity());
        assertEquals("100 Gems;gems_100;$0.99", BillingWrapper.GetProduct("gems_100"));
        assertNull(BillingWrapper.GetProduct("no_such_sku"));
        assertEquals("100 Gems;gems_100;$0.99|500 Gems;gems_500;$3.99", BillingWrapper.GetProductsList());
    }

    @Test
    public void theUnpaidStoreRefusesAndAPaidPurchaseMakesAPayingUser() {
        initAmazon();
        assertEquals("false", AnalyticsWrapper.instance.createHeader().get("is_paying_user"));
        BillingWrapper.BuyProduct(activity, "gems_404", "menu", null);
        unity();
        Map<String, String> tracking = new HashMap<>();
        tracking.put("placement", "shop");
        BillingWrapper.BuyProduct(activity, "gems_100", "offer", tracking);
        unity();
        // The user pays: only a test gives this answer.
        PurchasingService.getListener().onPurchaseResponse(new PurchaseResponse(
                PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("R-1", "gems_100", false)));

        assertEquals(Arrays.asList(B + "onBillingStarted(true)",
                B + "onPurchaseFinished(gems_404;null;null;false;0;SKU_INVALID)",
                B + "onPurchaseFinished(gems_100;null;null;false;0;FAILED)",
                B + "onPurchaseFinished(gems_100;null;null;false;0;SUCCESS)"), unity());
        assertTrue(BillingWrapper.IsPayingUser());
        assertEquals("true", AnalyticsWrapper.instance.createHeader().get("is_paying_user"));

        assertTrue(events.containsAll(Arrays.asList("IAP_01_PurchaseInitiated", "IAP_05_PurchaseFailed_GeneralIssue",
                "IAP_02_PurchaseSucceeded", "IAP_04_PurchaseFlowCompleted")));
        Map<String, String> completed = eventParams.get("IAP_04_PurchaseFlowCompleted");
        assertEquals("gems_100", completed.get("product"));
        assertEquals("R-1", completed.get("order"));
        assertEquals("shop", completed.get("placement"));
        assertEquals("offer", eventParams.get("IAP_01_PurchaseInitiated").get("payload"));
    }

    @Test
    public void restoreReportsEachRevocationOnceAndKeepsRepurchases() {
        initAmazon();
        BillingWrapper.UpdatePurchases();
        unity();
        assertNull(BillingWrapper.GetPurchase("gems_500"));
        updates(receipt("R-1", "gems_500", false), receipt("R-2", "vip_monthly", false));
        // vip_monthly is revoked; gems_500's old receipt is canceled but a newer one is active.
        updates(receipt("R-1", "gems_500", true), receipt("R-3", "gems_500", false), receipt("R-2", "vip_monthly", true));
        updates(receipt("R-3", "gems_500", false), receipt("R-2", "vip_monthly", true));

        String finished = B + "onPurchasesUpdateFinished(true)";
        assertEquals(Arrays.asList(B + "onBillingStarted(true)", finished, finished,
                B + "onCancelProduct(vip_monthly)", finished, finished), unity());
        assertEquals("gems_500;R-3;null", BillingWrapper.GetPurchase("gems_500"));
        assertNull(BillingWrapper.GetPurchase("vip_monthly"));
    }

    @Test
    public void consumeOnAmazonSucceedsWithoutAnOrderId() {
        initAmazon();
        BillingWrapper.Consume("gems_100");
        assertEquals(B + "onConsumeFinished(gems_100;order_id_not_supported_amazon;true)", unity().get(1));
    }

    @Test
    public void cafeBazaarIsAnAbsentStoreAndASecondInitIsIgnored() {
        BillingWrapper.InitWithCafeBazaar(activity, "key", new String[]{"gems_100"}, new String[0], false);
        BillingWrapper.InitAmazon(activity, new String[]{"gems_100"}, new String[0], false);
        assertFalse(BillingWrapper.IsAvailable());
        BillingWrapper.UpdateProducts();
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", null);
        assertEquals(Arrays.asList(B + "onBillingStarted(false)", B + "onProductsUpdateFinished(false)",
                B + "onPurchaseFinished(gems_100;null;null;false;0;FAILED)"), unity());
        assertEquals("", BillingWrapper.GetProductsList());
    }

    @Test
    public void xiaomiHasNoStoreHereAndRejectsABadProductString() {
        try {
            BillingWrapper.InitWithXiaomi(activity, "id", "key", new String[]{"Gems;gems_100"}, null, false);
            throw new AssertionError("a product string without a price was accepted");
        } catch (ExceptionInInitializerError expected) {
            // refused
        }
        BillingWrapper.InitWithXiaomi(activity, "id", "key", new String[]{"Gems;gems_100;0.99"}, null, false);
        assertFalse(BillingWrapper.IsAvailable());
        assertNull(BillingWrapper.GetProduct("gems_100"));
    }
}
