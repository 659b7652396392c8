/*
 * Holds the notification module's persisted state as one object: the active config, scheduled
 * notifications, queued analytics events, registration data and user settings. load builds it once
 * per process, from a JSON copy in SharedPreferences or fresh, and the setters return the same
 * object so callers can chain a call to save. Nothing is written until save turns the whole object
 * into JSON and stores it under one key. addPendingEvent also fires an event through EventManager,
 * and the manager answers it by sending the queued events to analytics.
 */
package com.syrenor.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syrenor.libs.core.EventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Current persistable state of the notifications manager.
 */
class NotificationState {

    /**
     * The single SharedPreferences key holding the whole state as JSON.
     */
    private static final String PREF_CONTENT = "NotificationState";

    private static NotificationState instance;

    /**
     * Marked transient, so Gson leaves it out of the saved JSON; load sets it after each creation
     * or parse.
     */
    private transient SharedPreferences sharedPrefs;

    private NotificationConfig config;

    /**
     * Last id handed out; it is saved with the rest of the state, so ids keep counting up across
     * launches once saved.
     */
    private int nextId;
    private List<NotificationInfo> schedules;

    private List<NotificationEvent> pendingEvents;
    private Boolean lastToggleStatus;

    private String gcmToken;
    /**
     * Time of the last registration in epoch milliseconds, or 0 when not registered.
     */
    private long apolloRegTimestamp;

    private String userId;
    private List<String> optOuts;
    private boolean debug;

    /**
     * Constructor.
     */
    private NotificationState() {
        // Makes sure the lists are never null for a state that has never been saved.
        optOuts = new LinkedList<>();
        schedules = new LinkedList<>();
        pendingEvents = new LinkedList<>();
    }

    /**
     * Returns the notification manager configuration.
     * This is what's downloaded from the remote config.
     *
     * @return configuration.
     */
    NotificationConfig getConfig() {
        return config;
    }

    /**
     * Sets the notification manager configuration.
     * This is what's downloaded from the remote config.
     *
     * @param config configuration.
     */
    synchronized NotificationState setConfig(final NotificationConfig config) {
        this.config = config;
        return this;
    }

    /**
     * Returns the next sequential notification id.
     *
     * @return next notification id.
     */
    synchronized int getNextId() {
        // Increments before returning, so a new state hands out 1 first, then 2.
        return ++nextId;
    }

    /**
     * Returns a list of scheduled notifications.
     *
     * @return schedules.
     */
    List<NotificationInfo> getSchedules() {
        // Returns a read-only copy, so callers can add or remove schedules while looping over the
        // result.
        return Collections.unmodifiableList(new ArrayList<NotificationInfo>(schedules));
    }

    /**
     * Adds a copy of a notification as a scheduled one.
     *
     * @param scheduled scheduled
     */
    synchronized NotificationState addSchedule(@NonNull final NotificationInfo scheduled) {
        // A deep copy made by a Gson round trip, so later changes to the caller's object do not
        // affect the stored schedule.
        final NotificationInfo copy = NotificationManager.GSON.fromJson(
                NotificationManager.GSON.toJson(scheduled),
                NotificationInfo.class);

        schedules.add(copy);
        return this;
    }

    /**
     * Removes a scheduled notification.
     *
     * @param scheduled scheduled
     */
    synchronized NotificationState removeSchedule(@NonNull final NotificationInfo scheduled) {
        // Uses List.remove, which removes the first element that equals the argument; the
        // comparison therefore depends on NotificationInfo.equals.
        schedules.remove(scheduled);
        return this;
    }

    /**
     * Returns a list of analytics events that need to be processed.
     *
     * @return pending events.
     */
    List<NotificationEvent> getPendingEvents() {
        // Unlike getSchedules, this returns the live list, which the manager loops over before
        // calling clearPendingEvents.
        return pendingEvents;
    }

    /**
     * Adds a new pending event for analytics.
     *
     * @param event event.
     */
    synchronized NotificationState addPendingEvent(@NonNull final NotificationEvent event) {
        pendingEvents.add(event);
        // Fired after the event is added, so a listener that flushes the queue sees the new event.
        EventManager.get().fire(new NotificationEventAddedEvent());
        return this;
    }

    /**
     * Clears the list of current pending events.
     */
    synchronized NotificationState clearPendingEvents() {
        pendingEvents.clear();
        return this;
    }

    /**
     * Returns the last published notification toggle status.
     * If {@code null} then the event has never been fired.
     *
     * @return last toggle status. {@code null} if the event isn't fired.
     */
    Boolean getLastToggleStatus() {
        return lastToggleStatus;
    }

    /**
     * Updates the notification toggle status.
     *
     * @param enabled whether or not notifications are enabled.
     */
    synchronized NotificationState setLastToggleStatus(final Boolean enabled) {
        this.lastToggleStatus = enabled;
        return this;
    }

    /**
     * Returns the current google cloud messaging token.
     * Could be null if the app isn't registered on GCM yet.
     *
     * @return gcm token.
     */
    String getGcmToken() {
        return gcmToken;
    }

    /**
     * Sets the current google cloud messaging token.
     *
     * @param token gcm token.
     */
    synchronized NotificationState setGcmToken(final String token) {
        this.gcmToken = token;
        return this;
    }

    /**
     * Whether or not the app is currently registered on GCM.
     *
     * @return {@code true} if registered; {@code false} otherwise.
     */
    boolean isRegisteredOnGoogle() {
        return !TextUtils.isEmpty(gcmToken);
    }

    /**
     * Whether or not the app is currently registered on Apollo.
     * A registration older than seven days counts as expired.
     *
     * @return {@code true} if registered; {@code false} otherwise
     */
    boolean isRegisteredOnApollo() {
        // Seven days is 604800000 ms; for example, registered at time T, this is true up to T + 7
        // days and false after that, and always false when the timestamp is 0.
        return apolloRegTimestamp > 0 && System.currentTimeMillis() - apolloRegTimestamp <= TimeUnit.DAYS.toMillis(7);
    }

    /**
     * Sets the current gcm token registration status on Apollo.
     *
     * @param timestamp timestamp of registration. 0 to specify un-registered.
     */
    synchronized NotificationState setRegisteredOnApollo(final long timestamp) {
        this.apolloRegTimestamp = timestamp;
        return this;
    }

    /**
     * Whether or not the app is currently registered for notifications on both
     * Google Cloud Messaging and Apollo.
     *
     * @return {@code true} if registered; {@code false} otherwise
     */
    boolean isRegistered() {
        // Both must hold: a GCM token is present and the registration timestamp is under seven
        // days old.
        return isRegisteredOnGoogle() && isRegisteredOnApollo();
    }

    /**
     * Unique ID of the current user.
     *
     * @return user id.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the unique ID of the current user.
     *
     * @param userId user id.
     */
    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns a list of all GCM topics that the user
     * is currently opted out.
     *
     * @return gcm opt outs.
     */
    public List<String> getOptOuts() {
        return optOuts;
    }

    /**
     * Sets the GCM topic opt outs.
     *
     * @param optOuts topic opt outs.
     */
    public synchronized void setOptOuts(List<String> optOuts) {
        this.optOuts = optOuts;
    }

    /**
     * Whether or not the app is running in debug mode.
     *
     * @return {@code true} if debug is on.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Sets whether or not the app is in debug mode.
     *
     * @param debug if {@code true}, then debug is enabled.
     */
    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Saves the current notification state to the cache.
     */
    synchronized void save() {
        try {
            // apply writes in the background; any exception is caught and dropped, so save never
            // throws to its callers.
            sharedPrefs.edit().putString(PREF_CONTENT, NotificationManager.GSON.toJson(this)).apply();
        } catch (final Exception e) {}
    }

    /**
     * Loads the notification state from the cache.
     *
     * @param context context.
     * @return state.
     */
    static synchronized NotificationState load(@NonNull final Context context) {
        // Only the first call reads preferences; later calls return the same object and ignore
        // their context.
        if (instance == null) {
            final SharedPreferences prefs = context.getSharedPreferences(NotificationManager.PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.contains(PREF_CONTENT)) {
                final String content = prefs.getString(PREF_CONTENT, null);
                // Gson fills the fields from the stored JSON, and the transient sharedPrefs is set
                // below.
                instance = NotificationManager.GSON.fromJson(content, NotificationState.class);
                // Drops null entries from the stored schedules, so code that reads the schedules
                // does not get nulls from this list.
                instance.schedules.removeAll(Collections.singleton(null));
            } else {
                instance = new NotificationState();
            }
            instance.sharedPrefs = prefs;
        }
        return instance;
    }

    /**
     * Signaled when a new notification event is added.
     */
    static class NotificationEventAddedEvent {}
}
