package com.syrenor.libs.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** An app builds the manager itself: the builder's checks and the stored paying-user flag. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private Context context;
    private AnalyticsManager analytics;
    private final BillingListener listener = new BillingListener() {
        public void onBillingStarted(boolean success) { }

        public void onCancelProduct(String sku) { }

        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) { }

        public void onException(Exception exception) { }

        public void onProductsUpdateFinished(boolean success) { }

        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) { }

        public void onPurchasesUpdateFinished(boolean success) { }

        public void onRefundProduct(String sku) { }

        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) { }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = activity;
        GDPRHelperWrapper.Init(activity);
        analytics = AnalyticsManager.init(activity, GDPRHelperWrapper.instance).finishInit();
    }

    @After
    public void tearDown() {
        GDPRHelperWrapper.instance = null;
    }

    private BillingManager.Builder amazon() {
        return BillingManager.init(context).withAnalytics(analytics).withListener(listener)
                .withAmazon().withProducts(Collections.singletonList("gems_100"));
    }

    @Test
    public void theBuilderNeedsAListenerAnalyticsAndExactlyOneStore() {
        assertThrows(IllegalArgumentException.class, () -> BillingManager.init(null));
        assertThrows(IllegalStateException.class, () -> BillingManager.init(context).withAnalytics(analytics)
                .withListener(null).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(context).withListener(listener)
                .withAmazon().build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(context).withAnalytics(analytics)
                .withListener(listener).build());
        assertThrows(IllegalStateException.class, () -> amazon().withGoogle("key", null));
        assertThrows(UnsupportedOperationException.class, () -> amazon().build().setCustomPlayerIdProvider(null));
    }

    @Test
    public void thePayingUserFlagIsKeptAcrossManagers() {
        assertFalse(amazon().build().isPayingUser());
        amazon().withPayingUser(true).build();
        BillingManager later = amazon().build();
        assertTrue(later.isPayingUser());
        later.setPayingUser(false);
        assertFalse(amazon().build().isPayingUser());
    }
}
