/*
 * Keeps one app-wide manager that validates local notifications, then either broadcasts them right
 * away or sets alarms for them, and applies a notification config from RemoteConfig whenever it
 * changes. The constructor's order is fixed: it stores the user settings, flushes analytics events
 * queued in NotificationState, reports permission changes, wipes every shown and scheduled
 * notification, and then applies the config, which may reschedule retention reminders and request
 * GCM registration. Scheduled items are also copied into the persisted NotificationState, so
 * clearSchedules and reschedule can find their alarms again by id. Every display path ends with a
 * broadcast to NotificationBroadcastReceiver carrying the notification as JSON.
 */
package com.syrenor.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.core.EventListener;
import com.syrenor.libs.core.EventManager;
import com.syrenor.libs.core.Logger;
import com.syrenor.libs.remoteconfig.RemoteConfig;
import com.syrenor.libs.remoteconfig.UpdateListener;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Manages all local and remote notifications for the app.
 */
public class NotificationManager {

    /**
     * Name of the SharedPreferences file that NotificationState reads and writes.
     */
    static final String PREFS_NAME = "NotificationManager";

    /**
     * Code shared by every retention reminder, so setConfig can cancel them all at once with
     * clearSchedules before scheduling new ones.
     */
    static final String RETENTION_CODE = "retention";

    /**
     * One Gson instance shared with NotificationState, which uses it both to persist state and to
     * deep-copy scheduled notifications.
     */
    static final Gson GSON = new Gson();

    /**
     * Singleton set by the full constructor and read by init and getInstance; a second
     * construction replaces it after logging a warning.
     */
    private static NotificationManager instance;

    private final Context context;
    private AnalyticsManager analyticsManager;

    private final AlarmManager alarmManager;
    private final NotificationState state;

    /**
     * Base constructor for extended notification managers.
     *
     * @param context application context.
     */
    protected NotificationManager(@NonNull final Context context) {
        // The application context is kept, not the caller's, so the manager does not hold on to an
        // Activity for the life of the process.
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // NotificationState.load returns one shared instance, so every manager built in the
        // process works on the same persisted state.
        state = NotificationState.load(context);
    }

    /**
     * Base constructor for the notification manager.
     *
     * @param context        application context.
     * @param userId         unique ID of the user.
     * @param optOuts        list of GCM push notification topics that the user
     *                       will {@code not} get.
     * @param remoteConfig   the {@link RemoteConfig} instance.
     * @param defaultConfig  the default {@link NotificationConfig} if remote config fails.
     * @param analyticsManager Analytics Manager.
     * @param debug {@code true} if the app is in debug mode.
     */
    NotificationManager(@NonNull final Context context, final String userId, final List<String> optOuts,
                        final AnalyticsManager analyticsManager, final RemoteConfig remoteConfig,
                        final NotificationConfig defaultConfig, final boolean debug) {
        this(context);

        if (instance != null) {
            Logger.warn(this, "NotificationManager constructor is being called more than once.");
        }

        // Set before the rest of construction, so anything called below that uses getInstance
        // already sees this object.
        instance = this;

        state.setUserId(userId);
        state.setOptOuts(optOuts);
        state.setDebug(debug);

        // Must be assigned before processPendingEvents and publishToggleStatus, because both send
        // through it.
        this.analyticsManager = analyticsManager;
        processPendingEvents();
        publishToggleStatus();

        // Removes shown notifications, the badge and all alarms left from earlier runs; setConfig
        // below then schedules retention reminders again if the config asks for them.
        clear();

        // register analytics event listener
        EventManager.get().unregister(NotificationAnalyticsEventListener.class);
        // The old listener is unregistered by class first, so building the manager again does not
        // leave two listeners each flushing the same events.
        EventManager.get().register(new NotificationAnalyticsEventListener());

        // guarantee that remote config has a default value
        if (!remoteConfig.hasDefaultValue("ApolloNotifications")) {
            // This ensures getData below has a value to return even before any remote fetch has
            // finished.
            remoteConfig.defineDefaultValue("ApolloNotifications", defaultConfig);
        }

        // apply the current config and also register for remote updates
        setConfig((NotificationConfig) remoteConfig.getData("ApolloNotifications"));
        // Each finished remote update reapplies the whole config, which cancels and reschedules
        // retention reminders with the new values.
        remoteConfig.registerListener(new UpdateListener() {
            @Override
            public void onUpdateFinished() {
                final NotificationConfig config = (NotificationConfig) remoteConfig.getData("ApolloNotifications");
                setConfig(config);
            }

            @Override
            public void onUpdateUnnecessary() { }
            @Override
            public void onUpdateStarted() { }
            @Override
            public void onUpdateFailed() { }
        });
    }

    /**
     * Returns the application context of this notification manager.
     *
     * @return context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Processes all events that couldn't be sent to the analytics suite before.
     */
    private synchronized void processPendingEvents() {
        // Exits without logging or saving when nothing is queued, which is the usual case at
        // startup.
        if (state.getPendingEvents().isEmpty()) {
            return;
        }

        Logger.log(this, "Flushing pending notification events");

        for (final NotificationEvent event : state.getPendingEvents()) {
            // Each queued event gets the last session time from the moment of sending, not from
            // when it was queued.
            event.getParams().put("LastSessionTime", AnalyticsInfoRetriever.getLastAccessDate(context));
            analyticsManager.sendEvent(event.getName(), event.getParams());
        }

        // The queue is cleared only after every event was handed to the analytics manager, and
        // then persisted so the events are not sent again on the next launch.
        state.clearPendingEvents().save();
    }

    /**
     * Publishes new enable/disable events for push notifications if necessary.
     */
    private synchronized void publishToggleStatus() {
        final boolean enabled = NotificationUtils.areNotificationsEnabled(context);

        // The null check must come first, because comparing a null Boolean with enabled would
        // unbox it and throw; null means nothing has ever been reported, so the first run always
        // sends an event.
        if (state.getLastToggleStatus() == null || state.getLastToggleStatus() != enabled) {
            // Example: stored true and notifications now off sends NotificationPermissionNo;
            // stored true and still on sends nothing.
            final String eventName = (enabled)
                    ? "NotificationPermissionYes"
                    : "NotificationPermissionNo";

            analyticsManager.sendEvent(eventName);
        }

        // Saved on every call, including when the status did not change, so the next launch
        // compares against the current value.
        state.setLastToggleStatus(enabled).save();
    }

    /**
     * Updates, clears and schedules local notifications based on the given config.
     *
     * @param config new remote config for notifications.
     */
    private synchronized void setConfig(@NonNull NotificationConfig config) {
        Logger.log(this, "Applying notification config: %s", config);

        // set the current application name as default title if no title is given
        if (TextUtils.isEmpty(config.getDefaultTitle())) {
            final PackageManager packageManager = context.getPackageManager();
            config.setDefaultTitle(context.getApplicationInfo().loadLabel(packageManager).toString());
        }

        // The config must be in state before notify is called below, because notify reads
        // isEnabled and the default icon and title from state, not from this parameter.
        state.setConfig(config).save();
        // Old retention alarms are always cancelled, even when the new config disables
        // notifications, so turning the config off stops reminders that were already scheduled.
        clearSchedules(RETENTION_CODE);

        if (!config.isEnabled()) {
            return;
        }

        // schedule retention local notifications
        if (config.shouldScheduleRetentionNotifications()) {
            Logger.log(this, "Scheduling retention notifications");

            // Goes through notify, so the usual checks apply; the delay in days makes the info
            // timestamped, and it ends up in displayLater.
            notify(new NotificationInfo()
                    .withCode(RETENTION_CODE)
                    .withSmallIcon(config.getDefaultIcon())
                    .withTitle(config.getRetentionTitle())
                    .withRandomTexts(config.getRetentionMessages())
                    .withDelayInDays(config.getRetentionDays())
                    .withTargetMain(true));
        }

        // the manager must check with Google if the device is registered
        if (config.isRemoteEnabled()) {
            Logger.log(this, "Checking GCM registration");
            final GcmController gcm = GcmController.getInstance(context);
            gcm.requestRegistration();
        }
    }

    /**
     * Enables remote push notifications for the current user and
     * requests GCM registration.
     * <p>
     * The current set of GCM opt outs is kept.
     *
     * @param userId unique ID of the user.
     */
    public synchronized void enablePush(@NonNull final String userId) {
        // The joined opt-out string is built only when logging is on, so the loop costs nothing
        // otherwise.
        if (Logger.isEnabled()) {
            String optOuts = "";
            if (state.getOptOuts() != null) {
                // Joins topics with ", ", for example [a, b] gives "a, b".
                for (String optOut : state.getOptOuts())
                    optOuts += (optOuts.isEmpty() ? "" : ", ") + optOut;
            }

            Logger.log(this, "Enabling push notifications for user: %s. With optOuts: {%s}", userId, optOuts);
        }

        // This changes the config object held in state, so the save below also persists remote as
        // enabled.
        state.getConfig().setRemoteEnabled(true);

        state.setUserId(userId);
        // A timestamp of 0 makes isRegisteredOnApollo false, so the state counts as not registered
        // until a new registration timestamp is stored.
        state.setRegisteredOnApollo(0);
        state.save();

        // the manager must check with Google if the device is registered
        final GcmController gcm = GcmController.getInstance(context);
        gcm.requestRegistration();
    }

    /**
     * Enables remote push notifications for the current user and
     * requests GCM registration. Currently subscribed opt outs will
     * be overridden with the given ones.
     *
     * @param userId unique ID of the user.
     * @param optOuts list of gcm topics.
     */
    public synchronized void enablePush(@NonNull final String userId, final String[] optOuts) {
        // A null array replaces the stored opt-outs with a list holding one empty string, not with
        // an empty list; any array given, including an empty one, replaces the old list entirely.
        final String[] sanitizedOptOuts = optOuts == null ? new String[] { "" } : optOuts;
        state.setOptOuts(Arrays.asList(sanitizedOptOuts));
        enablePush(userId);
    }

    /**
     * Schedules/displays a local notifications.
     * <p>
     * Every notification must contain a code.
     *
     * @param info see {@link NotificationInfo}.
     */
    public synchronized void notify(@NonNull final NotificationInfo info) {
        // Kept despite @NonNull, because that annotation is not enforced at runtime.
        if (info == null) {
            Logger.warn(this, "Can't show: null NotificationInfo given");
            return;
        }

        // Checked against the config in state, so notifications are dropped while the config is
        // disabled; each failed check logs a warning and returns without throwing.
        if (!state.getConfig().isEnabled()) {
            Logger.warn(this, "Can't show: notifications are disabled");
            return;
        }

        // A zero icon id counts as missing, and then only a non-null default icon in the config
        // lets the notification through.
        if (info.getSmallIcon() == 0 && state.getConfig().getDefaultIcon() == null) {
            Logger.warn(this, "Can't show: NotificationInfo must have a small icon, or the config should specify a default one");
            return;
        }

        if (TextUtils.isEmpty(info.getCode())) {
            Logger.warn(this, "Can't show: NotificationInfo must have a code");
            return;
        }

        // Standard notifications need a title (its own or the default) and some text; custom ones
        // instead need a package name and a non-zero remote view id.
        if (info.getCustomNotification() == null) {
            if (TextUtils.isEmpty(info.getTitle()) && TextUtils.isEmpty(state.getConfig().getDefaultTitle())) {
                Logger.warn(this, "Can't show: NotificationInfo must have a title, or the remote config should specify a default title");
                return;
            }
            if (TextUtils.isEmpty(info.getText()) && (info.getRandomTexts() == null || info.getRandomTexts().length == 0)) {
                Logger.warn(this, "Can't show: NotificationInfo must have: text or randomTexts");
                return;
            }
        } else {
            final CustomNotification custom = info.getCustomNotification();
            if (TextUtils.isEmpty(custom.getPackageName())) {
                Logger.warn(this, "Can't show: CustomNotification must have a package name");
                return;
            }
            if (custom.getRemoteViewId() == 0) {
                Logger.warn(this, "Can't show: CustomNotification must have a valid remote view id");
                return;
            }
        }

        // Timestamped infos get one alarm per delay; all others are broadcast at once.
        if (info.isTimestamped()) {
            displayLater(info);
        } else {
            displayNow(info);
        }
    }

    /**
     * Asynchronously sends a remote push notification.
     *
     * @param userId  receiver of the push notification.
     * @param message message to send to the user.
     * @param extras  extra data included in the message. key/values.
     */
    public void sendPush(final String userId, final String message, final Map<String, String> extras) {
        // send asynchronously. don't care about results
        NotificationApi.sendPushAsync(userId, message, extras, state.getConfig().getGcmAppName(), context, state.isDebug());
    }

    /**
     * Shows a local notification right away.
     *
     * @param info extras.
     */
    private void displayNow(@NonNull final NotificationInfo info) {
        // prepareForDisplay gets the state, so it is done before the info is turned into JSON for
        // the intent.
        info.prepareForDisplay(state);
        final Intent intent = createDisplayIntent(info);
        context.sendBroadcast(intent);
    }

    /**
     * Schedules a local notification for later display.
     *
     * @param info extras.
     */
    private void displayLater(@NonNull final NotificationInfo info) {
        // One alarm per delay, each at the current time plus that delay; for example a delay of
        // 86400000 scheduled at time T fires at T + 86400000.
        for (final Long delay : info.getDelayInMillis()) {
            // Called again for each delay, so each scheduled copy is prepared separately before it
            // is stored.
            info.prepareForDisplay(state);
            info.setSchedule(System.currentTimeMillis() + delay);
            schedule(info);
            // addSchedule stores a Gson deep copy, so changing info on the next loop pass does not
            // alter entries already stored.
            state.addSchedule(info);
        }

        // Saved once after the loop, not on every pass.
        state.save();
    }

    /**
     * Schedules the given notification to be displayed later.
     *
     * @param info extras.
     */
    private void schedule(@NonNull final NotificationInfo info) {
        Logger.log(this, "Scheduling notification: %s", info);

        final Intent intent = createDisplayIntent(info);
        // The info id is the request code; clearSchedules later rebuilds the same action, class
        // and id to find and cancel this alarm, since PendingIntent matching ignores extras.
        final PendingIntent pending = PendingIntent.getBroadcast(context, info.getId(), intent, PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, info.getSchedule(), pending);
    }

    /**
     * Creates an intent to broadcast and display the given notification.
     *
     * @param info extras.
     */
    private Intent createDisplayIntent(@NonNull final NotificationInfo info) {
        // This action and the receiver class must stay the same as in clearSchedules, or scheduled
        // alarms could no longer be cancelled.
        final Intent intent = new Intent("com.syrenor.libs.notifications.action.DISPLAY");
        intent.setClass(context, NotificationBroadcastReceiver.class);
        // The whole notification travels as JSON in one extra, so the receiver can rebuild it
        // without access to this manager.
        intent.putExtra("com.syrenor.libs.notifications.extra.notification_info", info.toJson(context));
        return intent;
    }

    /**
     * Clears all notifications.
     */
    public synchronized void clear() {
        Logger.log(this, "Clearing all notifications");

        // cancelAll removes every notification this app is showing, not only those posted through
        // this manager.
        NotificationManagerCompat.from(context).cancelAll();
        ShortcutBadger.removeCount(context);

        // A null code matches every stored schedule, so all pending alarms are cancelled too.
        clearSchedules(null);
    }

    /**
     * Clears all scheduled notifications.
     *
     * @param code if given, only the scheduled notifications with
     *             the given code will be cleared. otherwise all
     *             of them will be cleared.
     */
    public void clearSchedules(final String code) {
        Logger.log(this, "Clearing schedules by code: %s", code);

        // getSchedules returns a copy, so removing entries from state inside the loop does not
        // disturb iteration; null entries are skipped.
        for (final NotificationInfo scheduled : state.getSchedules()) {
            if (scheduled != null && (code == null || code.equals(scheduled.getCode()))) {
                Logger.log(this, "Cancelling scheduled notification: %s", scheduled);

                // No extras are needed, because PendingIntent matching compares action, component
                // and request code, not extras.
                final Intent intent = new Intent("com.syrenor.libs.notifications.action.DISPLAY");
                intent.setClass(context, NotificationBroadcastReceiver.class);

                final PendingIntent pending = PendingIntent.getBroadcast(context, scheduled.getId(), intent, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pending);
                state.removeSchedule(scheduled);
            }
        }

        // Saved even when nothing matched.
        state.save();
    }

    /**
     * Returns whether or not setting the app badge is supported
     * on the current device.
     *
     * @return {@code true} if supported; {@code false} otherwise.
     */
    public boolean isBadgeSupported() {
        return ShortcutBadger.isBadgeCounterSupported(context);
    }

    /**
     * Reschedules all pending notifications.
     */
    synchronized void reschedule() {
        Logger.log(this, "Rescheduling notifications");

        // Loops over a snapshot copy; each entry's alarm is set again from its stored schedule
        // time, replacing the old one, and only that entry is removed and stored again, so other
        // entries with the same code keep theirs.
        for (final NotificationInfo scheduled : state.getSchedules()) {
            if (scheduled != null) {
                state.removeSchedule(scheduled);
                schedule(scheduled);
                state.addSchedule(scheduled);
            }
        }

        // A single save covers all the changes made in the loop.
        state.save();
    }

    /**
     * Flushes pending notification events when a new one is added.
     */
    private class NotificationAnalyticsEventListener implements EventListener {

        /**
         * Returns true only for NotificationEventAddedEvent, which NotificationState fires from
         * addPendingEvent, so each newly queued event is flushed straight away.
         */
        @Override
        public boolean onEventReceived(final Object event) {
            if (event instanceof NotificationState.NotificationEventAddedEvent) {
                processPendingEvents();
                return true;
            }

            return false;
        }
    }

    /**
     * Returns a builder to initialize the android compatible notification manager.
     *
     * Sample code:
     * <pre>
     * NotificationManager.init(this)
     *      .withAnalyticsManager(analyticsManager)
     *      .withRemoteConfig(remoteConfig)
     *      .withDefaultConfig(defaultConfig)
     *      .withUserId(userId)
     *      .withOptOuts(Arrays.asList(gcmTopics))
     *      .withDebug(debug)
     *      .build();
     * </pre>
     *
     * @param context application context.
     * @return manager builder.
     */
    public static NotificationManagerBuilder init(@NonNull final Context context) {
        // Only a successful build sets instance, so init can be called again after an earlier
        // builder was never built.
        if (instance != null) {
            throw new IllegalStateException("NotificationManager.init is being called more than once.");
        }
        return new NotificationManagerBuilder(context);
    }

    /**
     * Obtains the initialized notification manager singleton.
     * <p>
     * The manager must have been previously initialized through the
     * appropriate builders available by calling {@link #init(Context)}.
     *
     * @return manager.
     */
    public static NotificationManager getInstance() {
        // Throws rather than returning null, so a missing init shows up at the first use.
        if (instance == null) {
            throw new IllegalStateException("You must init the notification manager module before calling this method. Start by calling NotificationManager.init(context).");
        }
        return instance;
    }
}
