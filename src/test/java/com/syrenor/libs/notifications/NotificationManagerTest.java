/*
 * Exercises the notification module the way an app or Unity would: building a NotificationManager,
 * posting immediate and delayed notifications, applying remote configs and registering for push.
 * The results are checked through Robolectric's alarm, notification and job shadows. setUp models
 * a fresh process by nulling the module's static singletons and JobIntentService's enqueuer map,
 * starts the push and remote-config servers, trusts their public key, and wires an
 * AnalyticsManager whose listener records each posted event as text. Delivery takes two hops: a
 * fired alarm or an immediate notify broadcasts a display intent whose receiver queues a job, and
 * display plays that job by calling NotificationDisplayService with the broadcast's JSON.
 */
package com.syrenor.libs.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.syrenor.libs.analytics.AnalyticsListener;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.core.Logger;
import com.syrenor.libs.gdpr.GDPRHelper;
import com.syrenor.libs.notifications.unity.R;
import com.syrenor.libs.notifications.unity.UnityCustomNotification;
import com.syrenor.libs.remoteconfig.RemoteConfig;
import com.syrenor.libs.secnet.ApolloSecureUrlConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PushApiServer;
import standin.RemoteConfigServer;
import standin.StandInServers;

/** The notification jobs, as an app (or Unity) drives NotificationManager; results as a user sees them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    /**
     * An icon from the app's resources; DAY is a default config naming it as defaultIcon, the icon
     * that notifications without their own fall back to.
     */
    private static final int ICON = com.syrenor.tww.R.drawable.notification_icon;
    private static final String DAY = "{\"defaultIcon\":" + ICON + "}";

    private Application app;
    private AnalyticsManager analytics;
    /**
     * Written from the analytics listener and read by the test, so a copy-on-write list avoids any
     * locking between the two.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new process: the module's singletons start empty
        for (Class<?> type : new Class<?>[]{NotificationManager.class, NotificationState.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        GcmController.instance = null;
        // JobIntentService keeps its JobScheduler per class: drop the one of the last test's app
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        PushApiServer.start();
        RemoteConfigServer.start();
        // Starts from an empty remote config; tests that need one write a new file before build.
        serveRemoteConfig("{}");
        // Lets the secure connection accept the local servers' certificates.
        ApolloSecureUrlConnection.addTrustedPublicKeysBase64(new String[]{StandInServers.publicKeyBase64()});
        analytics = AnalyticsManager.init(app, new GDPRHelper.Builder(
                Robolectric.buildActivity(Activity.class).get()).build()).finishInit();
        analytics.addListener(new AnalyticsListener() {
            public void onSessionStarted() { }
            public void onSessionEnded() { }
            public void onEventPosted(String event, Map<String, String> attributes, boolean once) {
                // Events with attributes are kept as "name Id remote=Remote", e.g.
                // "NotificationReceived daily remote=false"; events without attributes, such as
                // NotificationPermissionYes, are kept as the bare name.
                events.add(attributes == null ? event : event + " " + attributes.get("Id") + " remote=" + attributes.get("Remote"));
            }
        });
    }

    private static void serveRemoteConfig(String json) throws Exception {
        // A new temp file on each call, so later fetches get the JSON of the current step.
        File data = File.createTempFile("remote-config", ".json");
        Files.write(data.toPath(), json.getBytes());
        RemoteConfigServer.data = data;
    }

    private NotificationManager build(String defaultConfig, String userId) {
        // The default config is parsed with the module's own Gson, so it reads the JSON the way
        // the manager does; the RemoteConfig uses a 60000 ms interval.
        return NotificationManager.init(app)
                .withAnalyticsManager(analytics)
                .withRemoteConfig(new RemoteConfig(app, 60000, true))
                .withDefaultConfig(NotificationManager.GSON.fromJson(defaultConfig, NotificationConfig.class))
                .withUserId(userId)
                .withDebug(false)
                .build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager shown() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Delivers the pending broadcasts, then plays JobScheduler (Robolectric keeps the job but not
     * its work): runs the display job that the receiver queued, with the JSON it was handed.
     */
    private Notification display() {
        idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the display job may be pending; cancelling it means the next display call again
        // finds a fresh job at index 0.
        assertEquals(NotificationDisplayService.class.getName(),
                jobs.getAllPendingJobs().get(0).getService().getClassName());
        jobs.cancelAll();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one that queued this job; earlier ones belong to notifications
        // already shown.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(NotificationBroadcastReceiver.DISPLAY_ACTION, last.getAction());
        // Calling onHandleWork on a created service runs the job's work with the same
        // NotificationInfo JSON that the receiver was handed.
        Robolectric.buildService(NotificationDisplayService.class).create().get()
                .onHandleWork(new Intent().putExtra(NotificationInfo.TAG, last.getStringExtra(NotificationInfo.TAG)));
        idle();
        List<Notification> all = shown().getAllNotifications();
        // The newest posted notification is the one this job produced.
        return all.get(all.size() - 1);
    }

    /** Runs the main looper until the condition holds (10 s at most); background work posts to it. */
    private static boolean await(BooleanSupplier condition) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        // Fifty rounds of 200 ms polling give the 10 s cap, and each round also idles so work
        // posted to the main thread gets run.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            main.poll(200);
            main.idle();
        }
        // Checked once more so a condition that turns true in the last round still passes.
        return condition.getAsBoolean();
    }

    @Test
    public void initReportsPermissionChangesAndAppliesEachRemoteConfig() throws Exception {
        serveRemoteConfig("{\"ApolloNotifications\":{\"defaultIcon\":" + ICON + ",\"scheduleRetentionNotifications\":true,"
                + "\"retentionTitle\":\"Come back\",\"retentionMessages\":[\"We miss you\"],\"retentionDays\":[1,3]}}");
        // Taken before build so that alarm trigger times can be turned into whole days.
        long now = System.currentTimeMillis();
        build(DAY, null);
        assertEquals(Collections.singletonList("NotificationPermissionYes"), events);
        // No alarms yet: the default config schedules no reminders; they come with the remote
        // fetch.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // the remote update brings retention reminders: one alarm a day given
        assertTrue(await(() -> alarms().getScheduledAlarms().size() == 2));
        List<Long> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Adding an hour before the division absorbs small offsets: a trigger 5 ms short of a
            // day gives (86,399,995 + 3,600,000) / 86,400,000 = 1.
            days.add((alarm.getTriggerAtMs() - now + TimeUnit.HOURS.toMillis(1)) / TimeUnit.DAYS.toMillis(1));
        }
        // Alarm order is not fixed, so the days are sorted before comparing.
        Collections.sort(days);
        assertEquals(Arrays.asList(1L, 3L), days);
        // Firing a retention alarm must show retentionTitle with the only retention message.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        Notification reminder = display();
        assertEquals("Come back", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We miss you", reminder.extras.getString(Notification.EXTRA_TEXT));

        // next launches: the user turned notifications off, then left them off
        serveRemoteConfig("{}");
        shown().setNotificationsEnabled(false);
        // Over two launches only the first reports NotificationPermissionNo, so the manager
        // reports a change of permission, not the state on every launch.
        for (int launch = 0; launch < 2; launch++) {
            Field instance = NotificationManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the private singleton makes build act as a new launch.
            instance.set(null, null);
            events.clear();
            build(DAY, null);
            assertEquals(launch == 0 ? Collections.singletonList("NotificationPermissionNo") : Collections.emptyList(), events);
        }
    }

    @Test
    public void notifyNowPostsTheNotificationAndItsTapAndDismissReachAnalytics() throws Exception {
        NotificationManager manager = build(DAY, null);
        events.clear();
        manager.notify(new NotificationInfo().withCode("daily").withSmallIcon(ICON).withLargeIcon(ICON)
                .withTitle("Hi").withText("Your energy is full").withColorArgb(0xFF00FF00)
                .withChannel("news").withGroup("energy").withExtra("level", 7));
        Notification notification = display();

        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ICON, notification.getSmallIcon().getResId());
        // The large icon must survive NotificationInfo's JSON trip from the broadcast to the job.
        assertNotNull("large icon survives the JSON round trip", notification.getLargeIcon());
        assertEquals(0xFF00FF00, notification.color);
        assertEquals("news", notification.getChannelId());
        assertEquals("energy", notification.getGroup());

        // tap: NotificationActivity opens the launcher activity with the extras, and finishes
        notification.contentIntent.send();
        idle();
        Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), trampoline.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(NotificationActivity.class, trampoline).create().get();
        assertTrue(activity.isFinishing());
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.syrenor.libs.billing.unity.BillingActivity", launched.getComponent().getClassName());
        // The extra level 7 must read back from the forwarded intent through
        // NotificationInfo.fromIntent.
        assertEquals(7, NotificationInfo.fromIntent(launched, app).getExtra("level", 0));

        notification.deleteIntent.send();
        idle();
        // Received is logged when the notification is shown, Accepted on tap and Dismissed on
        // delete, each with its code and remote=false for a local notification.
        assertEquals(Arrays.asList("NotificationReceived daily remote=false",
                "NotificationAccepted daily remote=false", "NotificationDismissed daily remote=false"), events);
    }

    @Test
    public void aNewChannelTakesTheVibrationLightsAndSoundOfItsNotification() {
        NotificationManager manager = build(DAY, null);
        manager.notify(new NotificationInfo().withCode("alert").withTitle("T").withText("Buzz").withChannel("alerts")
                .withVibration(0, 300, 200, 300).withLights(0xFF0000FF, 500, 1000).withDefaultSound(false));
        display();

        NotificationChannel channel = ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("alerts");
        assertTrue(channel.shouldVibrate());
        assertArrayEquals(new long[]{0, 300, 200, 300}, channel.getVibrationPattern());
        assertTrue(channel.shouldShowLights());
        assertEquals(0xFF0000FF, channel.getLightColor());
        assertNull(channel.getSound());
    }

    @Test
    public void aRemoteConfigWithoutAnIconKeepsTheDefaultIcon() throws Exception {
        serveRemoteConfig("{\"ApolloNotifications\":{\"defaultTitle\":\"News\"}}");
        NotificationManager manager = build(DAY, null);
        // Waits until the fetched config is stored in NotificationState, because the notify below
        // reads it.
        assertTrue(await(() -> "News".equals(NotificationState.load(app).getConfig().getDefaultTitle())));

        manager.notify(new NotificationInfo().withCode("season").withText("A new season"));
        Notification news = display();
        // The remote config named no icon, so DAY's default icon stays, while its defaultTitle
        // fills the missing title.
        assertEquals(ICON, news.getSmallIcon().getResId());
        assertEquals("News", news.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notifyLaterSetsAnAlarmPerDelayAndClearCancelsThem() throws Exception {
        NotificationManager manager = build(DAY, null);
        // Delays of 1 and 2 hours give two alarms and the gift gives one, three in all.
        manager.notify(new NotificationInfo().withCode("energy").withText("Full").withDelayInHours(1, 2));
        manager.notify(new NotificationInfo().withCode("gift").withText("A gift").withDelayInHours(5)
                .withTargetActivity(Activity.class));
        assertEquals(3, alarms().getScheduledAlarms().size());
        // Rescheduling replaces the alarms instead of adding more, so the count stays at three.
        manager.reschedule();
        assertEquals(3, alarms().getScheduledAlarms().size());
        // Clearing by code removes both energy alarms and leaves only the gift's.
        manager.clearSchedules("energy");
        assertEquals(1, alarms().getScheduledAlarms().size());

        // the gift's alarm goes off: the app's name is the default title, and a tap opens its target
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        Notification gift = display();
        // With no title in the notification or in DAY, the title falls back to the app's name.
        assertEquals("TWW", gift.extras.getString(Notification.EXTRA_TITLE));
        gift.contentIntent.send();
        idle();
        // The tap opens the activity given to withTargetActivity.
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        manager.notify(new NotificationInfo().withCode("energy").withText("Full").withDelayInHours(1));
        // clear removes shown notifications and every pending alarm, including the one just set.
        manager.clear();
        assertEquals(0, shown().size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void notifyDropsIncompleteNotificationsAndTheReceiverRefusesNonDrawableIcons() {
        // With an empty default config the first notification has no icon, the second has no code
        // and the third has no text, so none of the three is broadcast.
        NotificationManager manager = build("{}", null);
        manager.notify(new NotificationInfo().withCode("a").withTitle("T").withText("no icon, no default"));
        manager.notify(new NotificationInfo().withSmallIcon(ICON).withTitle("T").withText("no code"));
        manager.notify(new NotificationInfo().withCode("a").withSmallIcon(ICON).withTitle("T"));
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // A layout id passes notify's checks and is broadcast, but the receiver refuses it as a
        // non-drawable icon, so no display job is queued.
        manager.notify(new NotificationInfo().withCode("a").withSmallIcon(R.layout.custom_notification_base)
                .withTitle("T").withText("a layout as icon"));
        idle();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    @Test
    public void unityCustomNotificationFillsTheCustomLayout() {
        NotificationManager manager = build(DAY, null);
        CustomNotification custom = UnityCustomNotification.fromJson("{\"title\":\"Daily bonus\",\"description\":\"Collect it\","
                + "\"titleColor\":\"#FF0000\",\"descriptionColor\":\"#00FF00\",\"notificationIcon\":\"notification_icon\","
                + "\"backgroundImage\":\"no_such_image\",\"backgroundIcon\":\"no_such_icon\"}", app).getCustomNotification()
                .addProperty(NotificationProperty.textSize(R.id.notification_description, 18f));
        manager.notify(new NotificationInfo().withCode("bonus").withCustomNotification(custom));

        View view = display().contentView.apply(app, new FrameLayout(app));
        TextView title = view.findViewById(R.id.notification_title);
        TextView description = view.findViewById(R.id.notification_description);
        assertEquals("Daily bonus", title.getText().toString());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals(0xFF00FF00, description.getCurrentTextColor());
        // 18 sp is compared in pixels, as 18 × scaledDensity, within 0.01.
        assertEquals(18f * app.getResources().getDisplayMetrics().scaledDensity, description.getTextSize(), 0.01f);
        assertNotNull(((ImageView) view.findViewById(R.id.notification_icon)).getDrawable());
        // An unknown image name leaves the background image empty instead of failing.
        assertNull(((ImageView) view.findViewById(R.id.notification_background)).getDrawable());
        // image names left out of the JSON are skipped like unknown ones
        assertNotNull(UnityCustomNotification.fromJson("{\"titleColor\":\"red\",\"descriptionColor\":\"blue\"}", app)
                .getCustomNotification());
    }

    @Test
    public void pushRegistersTheDeviceSendsPushesAndShowsIncomingMessages() throws Exception {
        // a message before any manager has stored a config is dropped, with a warning
        Logger.setEnabled(true);
        // Logging is on only around this call, so the warning reaches ShadowLog.
        Robolectric.buildService(GcmMessageListenerService.class).create().get().onMessageReceived("1234", new Bundle());
        Logger.setEnabled(false);
        assertTrue(ShadowLog.getLogsForTag("GcmMessageListenerService").stream().anyMatch(log -> log.type == Log.WARN));

        // remoteEnabled, project number 1234 and app name tww turn on push; the incoming messages
        // below use the same 1234 sender.
        NotificationManager manager = build("{\"defaultIcon\":" + ICON + ",\"remoteEnabled\":true,"
                + "\"gcmProjectNumber\":\"1234\",\"gcmAppName\":\"tww\"}", "user-1");
        // The user and opt-out list given here take over from user-1, so the registration must
        // carry user-2 and opt out of promo.
        manager.enablePush("user-2", new String[]{"promo"});
        // Play services are absent here, so the app's request stops at GoogleApiAvailability; the
        // GCM network manager delivers the registration task as it does once they are present
        GcmNetworkManager.getInstance(app).schedule(new OneoffTask.Builder().setService(GcmNetworkManagerService.class)
                .setTag(GcmController.TAG_REG_GOOGLE).setExecutionWindow(0, 3).build());
        // Waits up to 20 s for the registration to reach the push API server.
        PushApiServer.Stored device = PushApiServer.DEVICES.poll(20, TimeUnit.SECONDS);
        assertNotNull(device);
        assertEquals("push-api.orbit.example", device.host);
        assertEquals("tww", device.app);
        JSONObject registration = new JSONObject(device.body);
        assertEquals("user-2", registration.getString("user_id"));
        assertEquals("promo", registration.getJSONArray("opt_out").getString(0));
        String token = registration.getString("token");
        // The token sent to the server must be the one kept in NotificationState.
        assertEquals(token, NotificationState.load(app).getGcmToken());
        // Registration completes asynchronously, so isRegistered is awaited rather than read once.
        assertTrue(await(() -> NotificationState.load(app).isRegistered()));

        // Sends a named message with its params to user-3 through the push API.
        manager.sendPush("user-3", "gift_sent", Collections.singletonMap("amount", "5"));
        PushApiServer.Stored push = PushApiServer.NOTIFICATIONS.poll(20, TimeUnit.SECONDS);
        assertNotNull(push);
        assertEquals("user-3", push.userId);
        JSONObject message = new JSONObject(push.body).getJSONObject("notification").getJSONObject("message");
        assertEquals("gift_sent", message.getString("name"));
        assertEquals("5", message.getJSONObject("params").getString("amount"));

        events.clear();
        Bundle data = new Bundle();
        data.putString("title", "A gift");
        data.putString("body", "From user-3");
        // Now that a config is stored, the same kind of message is shown, with its title and body
        // taken from the bundle.
        Robolectric.buildService(GcmMessageListenerService.class).create().get().onMessageReceived("1234", data);
        Notification incoming = display();
        assertEquals("A gift", incoming.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From user-3", incoming.extras.getString(Notification.EXTRA_TEXT));
        // A pushed message carries no code, so Id is null, and Remote is true.
        assertEquals(Collections.singletonList("NotificationReceived null remote=true"), events);
    }
}
