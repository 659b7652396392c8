/*
 * Runs the library end to end the way a game would call it from Unity, on one BillingActivity
 * built under Robolectric. After each step that posts work, idle() drains the main looper, so
 * callbacks, fetches and the notification job finish before the next step reads their results. The
 * results go to standard out: the product list, the notifications that were posted and the log
 * lines tagged "Unity".
 */
package com.syrenor.libs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.unity.BillingActivity;
import com.syrenor.libs.billing.unity.BillingWrapper;
import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;
import com.syrenor.libs.monitoring.unity.MonitoringWrapper;
import com.syrenor.libs.notifications.NotificationConfig;
import com.syrenor.libs.notifications.NotificationDisplayService;
import com.syrenor.libs.notifications.NotificationInfo;
import com.syrenor.libs.notifications.NotificationManager;
import com.syrenor.libs.remoteconfig.RemoteConfig;
import com.syrenor.tww.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.EventsValidator;
import standin.MonitoringBeacon;
import standin.MonitoringConfigServer;
import standin.RemoteConfigServer;
import unity.mentions.libs.apl.com.aplmentions.unityWrapper.MentionableInputFieldPlugin;
import unity.mentions.libs.apl.com.aplmentions.utils.MentionableInputField;

/**
 * The start: plays Unity's part under Robolectric. It starts the stand-in servers, builds the game's
 * activity, calls the wrappers in a game's order and prints every message sent to Unity.
 * Run with {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnity() throws Exception {
        // The servers start before any wrapper, so the requests made by the init calls below have
        // something to reach.
        EventsValidator.start();
        MonitoringConfigServer.start();
        MonitoringBeacon.start();
        RemoteConfigServer.start();

        Activity game = Robolectric.buildActivity(BillingActivity.class).setup().get();

        // GDPR is initialised before analytics, the same order AnalyticsWrapperTest keeps.
        GDPRHelperWrapper.Init(game);
        AnalyticsWrapper.Init(game, "FLURRY_KEY", false);
        AnalyticsWrapper.LogEvent("level_started", Collections.singletonMap("level", "1"), false);

        // The first array holds the product ids. The looper is idled after init and after
        // UpdateProducts so the product list is filled before GetProductsList reads it.
        BillingWrapper.InitAmazon(game, new String[]{"gems_100", "no_ads"}, new String[0], false);
        idle();
        BillingWrapper.UpdateProducts();
        idle();
        System.out.println("Products: " + BillingWrapper.GetProductsList());

        MonitoringWrapper.Init(game);
        MonitoringWrapper.send("game_started");

        // Passive mode means RemoteConfig posts only its single first update and does not repeat
        // it every 60000 ms.
        NotificationManager.init(game)
                .withAnalyticsManager(AnalyticsWrapper.instance)
                .withRemoteConfig(new RemoteConfig(game, 60000, true))
                .withDefaultConfig(new NotificationConfig())
                .build()
                .notify(new NotificationInfo()
                        .withCode("welcome")
                        .withSmallIcon(R.drawable.notification_icon)
                        .withTitle("Welcome back")
                        .withText("Your daily reward is waiting"));
        idle();
        // Robolectric's JobScheduler keeps the display job without running it: run it as Android would.
        List<Intent> broadcasts = shadowOf(game.getApplication()).getBroadcastIntents();
        // onHandleWork is not public, so it is looked up by reflection and made accessible before
        // the call.
        Method work = NotificationDisplayService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // The job intent carries the NotificationInfo.TAG extra from the most recent broadcast on
        // the application.
        work.invoke(Robolectric.buildService(NotificationDisplayService.class).create().get(), new Intent()
                .putExtra(NotificationInfo.TAG, broadcasts.get(broadcasts.size() - 1).getStringExtra(NotificationInfo.TAG)));
        idle();
        // This is the platform's notification manager, read through its shadow, and not the
        // library's class of the same name imported above.
        for (Notification n : shadowOf((android.app.NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // Users are keyed by public id with the nickname as value, the shape MentionsLoaderUtils
        // searches.
        HashMap<String, String> users = new HashMap<>();
        users.put("p-1001", "Alice");
        users.put("p-1002", "Bob");
        HashMap<String, String> config = new HashMap<>();
        config.put("characterLimit", "140");
        // Creating the plugin opens a MentionableInputField dialog, which is fetched after idle()
        // as the latest dialog.
        new MentionableInputFieldPlugin("ChatInput", users, config);
        idle();
        MentionableInputField field = (MentionableInputField) ShadowDialog.getLatestDialog();
        Button send = field.GetSendButton();
        // The text field is reached as the first child of the send button's parent layout.
        EditText text = (EditText) ((RelativeLayout) send.getParent()).getChildAt(0);
        // The text goes in at the caret as typing would. The looper is then drained after the
        // click, so whatever send produces is logged before the Unity log is read.
        text.getText().insert(text.getSelectionEnd(), "Good game!");
        send.performClick();
        idle();

        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity <- " + message.msg);
        }
    }

    /**
     * This runs every task already due on the main looper; delayed tasks still wait.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
