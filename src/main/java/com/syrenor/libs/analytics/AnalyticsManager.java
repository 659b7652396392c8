/*
 * Fans analytics events, screen views and identifier values out to a list of providers, Luna first
 * and then Flurry, as chosen by the Builder. Event attributes are cleaned and passed through event
 * modifiers before any provider sees them. Sessions are reference-counted, and any event sent
 * while no session is open is serialized with Gson into shared preferences and replayed on the
 * next 0-to-1 session start. Once-only events are remembered by a boolean stored under the event's
 * own name in the same preferences file. Builder.finishInit stores the singleton that getInstance
 * returns, and debug mode turns swallowed errors and null arguments into thrown exceptions.
 */
package com.syrenor.libs.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syrenor.libs.core.Logger;
import com.syrenor.libs.gdpr.GDPRHelper;
import com.syrenor.libs.monitoring.Monitoring;
import com.google.gson.Gson;
import com.localytics.android.LunaClient;
import com.localytics.android.SupportedPlatforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;

public class AnalyticsManager {
    public static final String SHARED_PREFERENCE_TAG = "Analytics";
    /**
     * Preference key holding the queue of events sent while no session was open; it shares the
     * file with the once-only flags, which are keyed by raw event name.
     */
    private static final String PREF_PENDING_EVENTS = "pending_events";
    /**
     * Each queued event is stored as its JSON followed by this marker, so the stored string always
     * ends with one; the marker has no regex metacharacters, so String.split treats it literally.
     */
    private static final String EVENT_SEPARATOR = "<#!E!#>";
    /**
     * Shared by addPendingEvent and getPendingEvents, so the queue's write and read formats stay
     * matched.
     */
    public static final Gson GSON = new Gson();
    protected static AnalyticsManager instance;
    private final Context context;
    private final List<AnalyticsProvider> analyticsProviders;
    private final Set<AnalyticsEventModifier> eventModifiers;
    private final Set<AnalyticsHeaderModifier> headerModifiers;
    private final Set<AnalyticsSessionListener> sessionListeners;
    private final Set<AnalyticsListener> listeners;
    private boolean debug;
    /**
     * Number of startSession calls minus endSession calls; any value above zero means a session is
     * open and events go straight to providers instead of the queue.
     */
    private int sessionRefCount;
    private SharedPreferences sharedPrefs;
    private GDPRHelper gdprHelper;

    protected AnalyticsManager(String flurryAppKey, boolean isLunaEnabled,
                               Context context, boolean debug,
                               boolean singleActivity, SupportedPlatforms supportedPlatforms, GDPRHelper gdprHelper) {
        // Only the application context is kept, so the manager does not hold on to whichever
        // activity or service built it.
        this.context = context.getApplicationContext();
        analyticsProviders = new ArrayList<>();
        eventModifiers = new LinkedHashSet<>();
        headerModifiers = new LinkedHashSet<>();
        sessionListeners = new LinkedHashSet<>();
        listeners = new LinkedHashSet<>();
        sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
        this.gdprHelper = gdprHelper;
        this.debug = debug;
        // Luna is added before Flurry, so every fan-out loop calls the providers in that order.
        if (isLunaEnabled) {
            analyticsProviders.add(new LunaAnalytics(singleActivity, supportedPlatforms));
        }
        // Throws AssertionError when gdprHelper is null; the Luna provider has already been built
        // by then, but Flurry and Monitoring have not.
        Assert.assertNotNull("You must set the gdprHelper", gdprHelper);
        if (flurryAppKey != null && !TextUtils.isEmpty(flurryAppKey)) {
            analyticsProviders.add(new FlurryAnalytics(flurryAppKey, gdprHelper));
        }
        Monitoring.init(context).withDebug(debug).build();
    }

    /**
     * Throws IllegalArgumentException until Builder.finishInit (or a subclass) has set the static
     * instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("You must call init() first");
        } else {
            return instance;
        }
    }

    /**
     * Sessions are reference-counted across activities. Only the 0 to 1 transition starts
     * providers, notifies listeners and sends pending events. Example: two activities start, so
     * the count goes to 2 and providers start once.
     */
    public synchronized void startSession(Activity activity) {
        sessionRefCount = sessionRefCount + 1;
        Logger.log(this, "Start session requested; refCount=" + sessionRefCount);
        // Example: a second activity starts while the first is open, so the count becomes 2 and
        // the method returns without restarting providers.
        if (sessionRefCount > 1) {
            return;
        }

        for (AnalyticsProvider provider : analyticsProviders) {
            provider.startSession(activity);
        }

        for (AnalyticsSessionListener listener : sessionListeners) {
            listener.onSessionStarted();
        }

        for (AnalyticsListener listener : listeners) {
            listener.onSessionStarted();
        }

        // Pending events are sent only after providers and listeners have seen the session
        // start.
        flushPendingEvents();

        Monitoring.onStart();
        // Runs again on every 0-to-1 transition, not only on the first session of the process.
        AnalyticsGDPRSubscriber.subscribe(this, gdprHelper);
    }

    public synchronized void endSession(Activity activity) {
        sessionRefCount = sessionRefCount - 1;
        Logger.log(this, "End session requested; refCount=" + sessionRefCount);
        // Example: two open activities, one ends, so the count drops from 2 to 1 and nothing is
        // stopped.
        if (sessionRefCount > 0) {
            return;
        }
        // An unmatched endSession can drive the count below zero; resetting it to 0 lets the next
        // startSession reach 1 and open a session normally.
        sessionRefCount = 0;

        for (AnalyticsProvider provider : analyticsProviders) {
            provider.endSession(activity);
        }

        for (AnalyticsSessionListener listener : sessionListeners) {
            listener.onSessionEnded();
        }

        for (AnalyticsListener listener : listeners) {
            listener.onSessionEnded();
        }

        Monitoring.onStop();
    }

    public void sendEvent(String event) {
        sendEvent(event, null);
    }

    /**
     * Listeners are told about the event before it is sent or queued, with the once-only flag
     * false.
     */
    public void sendEvent(String event, Map<String, String> attr) {
        if (event == null) {
            Logger.warn(this, "Sending Null event");
            return;
        }

        for (AnalyticsListener listener : listeners) {
            listener.onEventPosted(event, attr, false);
        }
        sendEventInternal(event, attr);
    }

    public boolean sendEventOnce(String event) {
        return sendEventOnce(event, null);
    }

    public boolean sendEventOnce(String event, Map<String, String> attr) {
        if (event == null) {
            Logger.warn(this, "Sending Null event");
            return false;
        }

        for (AnalyticsListener listener : listeners) {
            listener.onEventPosted(event, attr, true);
        }

        // The once-only flag is set only when the event actually reaches providers, not when it is
        // queued.
        boolean alreadySent = sharedPrefs.getBoolean(event, false);
        if (!alreadySent) {
            if (isSessionOpen()) {
                sendEventInternal(event, attr);
                sharedPrefs.edit().putBoolean(event, true).apply();
            } else {
                // Example: two calls before any session both see the flag unset, so the event is
                // queued twice and both calls return true; flushPendingEvents then sends only the
                // first copy.
                addPendingEvent(event, attr, true);
            }
        }

        // True means the event was sent or queued on this call; false means it was already marked
        // as sent.
        return !alreadySent;
    }

    private void sendEventInternal(String event, Map<String, String> attr) {
        // Queued with onceOnly false; once-only callers set their own flag, so this branch only
        // serves plain sends, and flushPendingEvents never reaches it because a session is open
        // when it runs.
        if (!isSessionOpen()) {
            addPendingEvent(event, attr, false);
            return;
        }

        if (attr != null) {
            // An explicit iterator is needed to delete entries while walking the map; entries are
            // removed from the caller's map itself, not a copy.
            Iterator<Map.Entry<String, String>> entries = attr.entrySet().iterator();

            while (entries.hasNext()) {
                final Map.Entry<String, String> entry = entries.next();
                String key = entry.getKey();
                String value = entry.getValue();

                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    Logger.warn(this,
                            "Send event '%s' - Removing invalid attribute: '%s'='%s'", event, key,
                            value);
                    entries.remove();
                }
            }
        }

        // In release mode any exception from a modifier or provider is swallowed, and providers
        // after the failing one do not get the event.
        try {
            attr = callEventModifiers(event, attr);

            for (AnalyticsProvider provider : analyticsProviders) {
                provider.sendEvent(event, attr);
            }

            Logger.log(this, "Event %s - Params: %s", event, attr);
        } catch (Exception e) {
            // Are we in debug mode and want to throw the exception?
            if (debug) {
                throw e;
            }
        }
    }

    /**
     * A map is only created when there is at least one modifier, so providers may still receive
     * null attributes when there are none.
     */
    private Map<String, String> callEventModifiers(String event, Map<String, String> attr) {
        if (!eventModifiers.isEmpty()) {
            if (attr == null) {
                attr = new HashMap<>();
            }

            // Modifiers run in the order they were added, each editing the same map in place, so
            // later ones see earlier changes.
            for (AnalyticsEventModifier modifier : eventModifiers) {
                modifier.editParameters(event, attr);
            }
        }
        return attr;
    }

    /**
     * Screen views are not queued; they reach providers whether or not a session is open.
     */
    public void trackScreen(String screen) {
        try {
            for (AnalyticsProvider provider : analyticsProviders) {
                provider.trackScreen(screen);
            }

            Logger.log(this, "Track screen %s", screen);
        } catch (IllegalStateException e) {
            // Are we in debug mode and want to throw an exception?
            if (debug) {
                throw e;
            }
        }
    }

    private void flushPendingEvents() {
        Event[] events = getPendingEvents();
        if (events != null) {
            for (Event event : events) {
                // A once-only event queued twice goes out once.
                if (!event.onceOnly || !sharedPrefs.getBoolean(event.name, false)) {
                    sendEventInternal(event.name, event.attributes);
                    if (event.onceOnly) {
                        sharedPrefs.edit().putBoolean(event.name, true).apply();
                    }
                }
            }
        }
        // The whole queue is cleared after the loop, including events whose send failed silently
        // in release mode.
        sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply();
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * A null modifier is ignored in release mode; the set keeps insertion order and drops
     * duplicates.
     */
    public void addEventModifier(AnalyticsEventModifier modifier) {
        if (modifier == null) {
            if (debug) {
                throw new IllegalArgumentException("The modifier cannot be null");
            }
        } else {
            eventModifiers.add(modifier);
        }
    }

    public void removeEventModifier(AnalyticsEventModifier modifier) {
        eventModifiers.remove(modifier);
    }

    /**
     * Returns the live set, so changes made through it affect which modifiers run.
     */
    Set<AnalyticsEventModifier> getEventModifiers() {
        return eventModifiers;
    }

    List<AnalyticsProvider> getProviders() {
        return analyticsProviders;
    }

    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
        if (modifier == null) {
            if (debug) {
                throw new IllegalArgumentException("The modifier cannot be null");
            }
        } else {
            headerModifiers.add(modifier);
        }
    }

    /**
     *  Add a header identifier.
     * @param key header key
     * @param value header value
     */
    public void addHeaderModifier(String key, String value) {
        // Only the value is checked for null; the key goes to providers as given.
        if (value == null) {
            if (debug) {
                throw new IllegalArgumentException("The modifier cannot be null");
            }
        } else {
            try {
                // The pair is pushed to each provider at once and not stored, so createHeader does
                // not include it and providers added later never see it.
                for (AnalyticsProvider provider : analyticsProviders) {
                    provider.setValueForIdentifier(key, value);
                }

                Logger.log(this, "Add header modifer %s:%s", key, value);
            } catch (Exception e) {
                Logger.warn(this, "Could not add header modifier %s:%s. Exception: %s", key, value,
                        e);
                if (debug) {
                    throw e;
                }
            }
        }
    }

    public void removeHeaderModifier(AnalyticsHeaderModifier modifier) {
        headerModifiers.remove(modifier);
    }

    /**
     * Builds a fresh map on each call, so header modifiers always start from an empty header.
     */
    public Map<String, String> createHeader() {
        Map<String, String> header = new HashMap<>();
        if (headerModifiers.isEmpty()) {
            return header;
        } else {
            try {
                // Modifiers run in insertion order; in release mode an exception stops the loop
                // and the partly built header is still returned.
                for (AnalyticsHeaderModifier modifier : headerModifiers) {
                    if (modifier != null) {
                        modifier.editHeader(header);
                    }
                }
            } catch (Exception e) {
                // Are we in debug mode and want to throw an exception?
                if (debug) {
                    throw e;
                }
            }
            return header;
        }
    }

    /**
     * Use {@link #addListener(AnalyticsListener)} instead
     */
    @Deprecated
    public void addSessionListener(AnalyticsSessionListener sessionListener) {
        if (sessionListener == null) {
            if (debug) {
                throw new IllegalArgumentException("The listener cannot be null");
            }
        } else {
            sessionListeners.add(sessionListener);
        }
    }

    /**
     * Use {@link #removeListener(AnalyticsListener)} instead
     */
    @Deprecated
    public void removeSessionListener(AnalyticsSessionListener sessionListener) {
        sessionListeners.remove(sessionListener);
    }

    /**
     * Will receive updates on all analytics events that track some type of data on the device,
     * such as session starts and event postings.
     *
     * @param listener The listener to be added. Duplicate listeners will be ignored.
     */
    public void addListener(AnalyticsListener listener) {
        // Debug mode throws; release mode only logs a warning and adds nothing.
        if (listener == null) {
            if (debug) {
                throw new IllegalArgumentException("The listener cannot be null");
            }
            Logger.warn(this, "Tried to add a null analytics listener");
        } else {
            listeners.add(listener);
        }
    }

    /**
     * Will receive updates on all analytics events that track some type of data on the device,
     * such as session starts and event postings.
     *
     * @param listener The listener to remove. Will be ignored if the listener hasn't been added.
     */
    public void removeListener(AnalyticsListener listener) {
        listeners.remove(listener);
    }

    private boolean isSessionOpen() {
        return sessionRefCount > 0;
    }

    private Event[] getPendingEvents() {
        String eventSetString = sharedPrefs.getString(PREF_PENDING_EVENTS, null);
        // Returns null both when nothing was ever queued and when the queue was cleared to an
        // empty string.
        if (TextUtils.isEmpty(eventSetString)) {
            return null;
        } else {
            // Example: "{a}<#!E!#>{b}<#!E!#>" splits into two entries, because split drops the
            // empty string after the final marker.
            String[] eventStrings = eventSetString.split(EVENT_SEPARATOR);
            Event[] events = new Event[eventStrings.length];
            for (int i = 0; i < eventStrings.length; ++i) {
                events[i] = GSON.fromJson(eventStrings[i], Event.class);
            }
            return events;
        }
    }

    private void addPendingEvent(String event, Map<String, String> attr, boolean onceOnly) {
        // Appends to whatever is already stored, so events queued across several closed-session
        // periods replay in the order they were sent.
        String pending = sharedPrefs.getString(PREF_PENDING_EVENTS, "");
        sharedPrefs.edit().putString(PREF_PENDING_EVENTS,
                pending + GSON.toJson(new Event(event, attr, onceOnly)) + EVENT_SEPARATOR).apply();
    }

    /**
     * Use {@link AnalyticsInfoRetriever#isFirstRun(Context)} instead
     *
     * @return true, if app is started first time, otherwise false
     */
    @Deprecated
    public boolean isFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    /**
     * @deprecated use {@link LunaClient#getInfo(String)} instead
     */
    @Deprecated
    public String getInfo(AnalyticsInfo info) {
        return getInfo(info, null);
    }

    /**
     * @deprecated use {@link LunaClient#getInfo(String)} instead
     */
    @Deprecated
    public String getInfo(AnalyticsInfo info, String def) {
        // Fresh-install status is answered locally as "true" or "false"; every other value is
        // looked up in Luna by the enum constant's name.
        if (info == AnalyticsInfo.IS_FRESH_INSTALL) {
            return String.valueOf(isFirstRun());
        } else {
            String value = LunaClient.getInfo(info.name());
            // Both null and empty results fall back to def, which is null in the one-argument
            // overload.
            return TextUtils.isEmpty(value) ? def : value;
        }
    }

    public static Builder init(Context context, GDPRHelper gdprHelper) {
        return new Builder(context,gdprHelper);
    }

    public static class Builder {
        private Context context;
        private Set<AnalyticsHeaderModifier> headerModifiers;
        private Set<AnalyticsEventModifier> eventModifiers;
        private String flurryId;
        private boolean isDebug, useLuna, singleActivity;
        private SupportedPlatforms platform;
        private GDPRHelper gdprHelper;

        /**
         * Platform defaults to GOOGLE, and Luna and Flurry stay off until withLuna or withFlurry
         * is called.
         */
        protected Builder(Context context, GDPRHelper gdprHelper) {
            this.context = context;
            // Plain HashSets, so the order in which finishInit hands modifiers to the manager does
            // not follow the order they were given to the builder.
            eventModifiers = new HashSet<>();
            headerModifiers = new HashSet<>();
            platform = SupportedPlatforms.GOOGLE;
            this.gdprHelper = gdprHelper;
        }


        /**
         * @deprecated Use {@link #withLuna(boolean)} instead
         */
        @Deprecated
        public Builder withLuna(boolean useGoogle, boolean singleActivity) {
            return withLuna(singleActivity);
        }

        public Builder withLuna(boolean singleActivity) {
            this.useLuna = true;
            this.singleActivity = singleActivity;
            return this;
        }

        public Builder withFlurry(String flurryId) {
            this.flurryId = flurryId;
            return this;
        }
        public Builder withDebug(boolean debug) {
            this.isDebug = debug;
            return this;
        }
        public Builder withModifier(AnalyticsEventModifier modifier) {
            eventModifiers.add(modifier);
            return this;
        }
        public Builder withModifier(AnalyticsHeaderModifier modifier) {
            headerModifiers.add(modifier);
            return this;
        }

        public Builder withPlatform(SupportedPlatforms supportedPlatform) {
            // isDebug is read at call time, so a null platform only throws if withDebug(true) was
            // called earlier on this builder.
            if (supportedPlatform == null) {
                if (isDebug) {
                    throw new IllegalArgumentException("Platform cannot be null");
                }
            } else {
                this.platform = supportedPlatform;
            }
            return this;
        }

        public AnalyticsManager finishInit() {
            // Replaces any existing singleton; queued events and once-only flags survive because
            // they live in shared preferences, but listeners and modifiers on the old instance are
            // not carried over.
            instance = new AnalyticsManager(flurryId, useLuna, context, isDebug, singleActivity, platform, gdprHelper);
            for (AnalyticsEventModifier modifier : eventModifiers) {
                // A null modifier given to withModifier reaches here and throws in debug mode or
                // is skipped otherwise.
                instance.addEventModifier(modifier);
            }
            for (AnalyticsHeaderModifier modifier : headerModifiers) {
                instance.addHeaderModifier(modifier);
            }

            return instance;
        }

        public Builder withGoogleAnalytics(String trackingID) {
            return this;
        }

        @Deprecated
        public Builder withRetention(int[] hours) {
            return this;
        }
    }
}
