/*
 * Robolectric test that runs one analytics session through ApolloAnalyticsUtil, waits until
 * EventsValidator reports the upload under this install's token, then asks the util's check
 * methods about that upload. Each check answers through a listener, and the helper turns that
 * answer into a string for assertEquals. The last checks clear the instance preferences and reset
 * the token, and expect the one-time event check and the plain event check to fail.
 */
package com.syrenor.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syrenor.libs.analytics_util.ApolloAnalyticsUtil;
import com.syrenor.libs.gdpr.GDPRHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import standin.EventsValidator;

/** The checks against the events validator, under this install's token. */
@RunWith(RobolectricTestRunner.class)
public class ApolloAnalyticsUtilTest {

    /**
     * Holds the last callback that fired; "none" means neither fired. The array lets the anonymous
     * listener write to a captured local. The main looper is idled so callbacks posted there run
     * before the answer is read.
     */
    private static String check(Consumer<ApolloAnalyticsUtil.Listener> call) {
        final String[] answer = {"none"};
        call.accept(new ApolloAnalyticsUtil.Listener() {
            @Override
            public void onSuccess() {
                answer[0] = "success";
            }

            @Override
            public void onError() {
                answer[0] = "error";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void checksAnswerWhetherUploadsUnderTheTokenMatch() throws Exception {
        EventsValidator.start();
        // With Runnable::run as its executor, the shadowed AsyncTask work runs inline on the
        // calling thread and doesn't wait on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ApolloAnalyticsUtil util = ApolloAnalyticsUtil.init(activity, new GDPRHelper.Builder(activity).build())
                .withLuna(false)
                .withModifier(new AnalyticsHeaderModifier() {
                    @Override
                    public void editHeader(Map<String, String> header) {
                        header.put("is_paying_user", "true");
                    }
                })
                .finishInit();
        util.startSession(activity);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("item", "sword");
        util.sendEvent("Shop.Buy", attributes);
        util.sendEventOnce("Tutorial");
        util.endSession(activity);
        // The token is read after endSession from the "Analytics" preferences, then passed to
        // awaitUploads with an expected count of 1.
        String token = activity.getSharedPreferences("Analytics", 0)
                .getString("ApolloAnalyticsUtil_TOKEN_PATH", null);
        assertTrue(EventsValidator.awaitUploads(token, 1, 10000));

        // The second argument is a regex over the stored attributes, so ".*sword.*" finds
        // item=sword and ".*shield.*" finds nothing.
        assertEquals("success", check(l -> util.checkEventsWithToken("Shop.Buy", ".*sword.*", l)));
        assertEquals("error", check(l -> util.checkEventsWithToken("Shop.Buy", ".*shield.*", l)));
        assertEquals("error", check(l -> util.checkEventsWithToken("ShopXBuy", l)));
        assertEquals("success", check(l -> util.checkOneTimeEventsWithToken("Tutorial", l)));
        // Each "." in the pattern matches any one character, such as the quotes around the JSON
        // key and value that the modifier put in the header.
        assertEquals("success", check(l -> util.checkHeaderWithToken(".*is_paying_user.:.true.*", l)));
        assertEquals("error", check(l -> util.checkHeaderWithToken(".*is_paying_user.:.false.*", l)));

        util.clearInstancePreferences();
        assertEquals("error", check(l -> util.checkOneTimeEventsWithToken("Tutorial", l)));
        util.resetTokenInstance();
        assertEquals("error", check(l -> util.checkEventsWithToken("Shop.Buy", l)));
    }
}
