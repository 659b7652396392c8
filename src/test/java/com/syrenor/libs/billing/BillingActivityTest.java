/*
 * Robolectric tests of BillingActivity. The first checks that deep links from the launch intent
 * and from a later intent are logged to Unity in order before billing or analytics exist, and that
 * a receiver for BroadcastBillingListener.INTERNAL_EVENT is registered. The second checks which
 * activity results are reported to analytics before and after billing starts.
 */
package com.syrenor.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syrenor.libs.analytics.AnalyticsListener;
import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.unity.BillingActivity;
import com.syrenor.libs.billing.unity.BillingWrapper;
import com.syrenor.libs.billing.utils.BroadcastBillingListener;
import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The game's activity: deep links to Unity, activity results before and after billing starts. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /**
     * The wrappers keep static instances, so each test clears them to start without billing,
     * analytics or GDPR state from an earlier test.
     */
    @After
    public void tearDown() {
        BillingWrapper.instance = null;
        AnalyticsWrapper.instance = null;
        GDPRHelperWrapper.instance = null;
    }

    @Test
    public void deepLinksReachUnityBeforeBillingOrAnalyticsExist() {
        ActivityController<BillingActivity> game = Robolectric.buildActivity(BillingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tww://open/shop"))).setup();
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tww://open/inbox")));

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        assertEquals(Arrays.asList("ApolloDeepLinkBinding.onDeepLinkReceived(tww://open/shop)",
                "ApolloDeepLinkBinding.onDeepLinkReceived(tww://open/inbox)"), messages);
        boolean registered = false;
        // Passes if any registered receiver's filter has the INTERNAL_EVENT action.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= receiver.getIntentFilter().hasAction(BroadcastBillingListener.INTERNAL_EVENT);
        }
        assertTrue(registered);
    }

    @Test
    public void purchaseResultsBeforeBillingStartsAreCountedOnce() {
        BillingActivity game = Robolectric.buildActivity(BillingActivity.class).setup().get();
        GDPRHelperWrapper.Init(game);
        AnalyticsWrapper.Init(game, "", false);
        // Each hit is the event name followed by the attributes map's toString, as in the expected
        // string below.
        final List<String> hits = new ArrayList<>();
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            public void onSessionStarted() { }

            public void onSessionEnded() { }

            public void onEventPosted(String event, Map<String, String> attributes, boolean once) {
                hits.add(event + attributes);
            }
        });

        // Only this call is reported: request code 5621 before InitAmazon. RESULT_CANCELED is 0,
        // which gives {resultCode=0}. Request code 17 and the 5621 result after InitAmazon add no
        // hit, so the list holds exactly one entry.
        game.onActivityResult(5621, Activity.RESULT_CANCELED, null);
        game.onActivityResult(17, Activity.RESULT_OK, null);
        BillingWrapper.InitAmazon(game, new String[]{"gems_100"}, new String[0], false);
        game.onActivityResult(5621, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("IAP_00_TMP_NullCheckHit{resultCode=0}"), hits);
    }
}
