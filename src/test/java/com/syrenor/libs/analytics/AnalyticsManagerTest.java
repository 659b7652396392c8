/*
 * Checks AnalyticsManager with no providers attached. A first event modifier records each event as
 * "name" plus its attributes map, and a listener records session starts and ends. Calling build()
 * again inside a test acts as a new app launch on the same activity, so anything the manager
 * stored, such as held events and once-only marks, must carry over to the new instance.
 */
package com.syrenor.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syrenor.libs.gdpr.GDPRHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules of the manager: sessions, once-only events, the pending queue, modifiers. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    /** What reached the providers, as name + attributes, seen by the first event modifier. */
    private final List<String> delivered = new ArrayList<>();
    /**
     * Session callbacks in the order they fired.
     */
    private final List<String> sessions = new ArrayList<>();
    private Activity activity;
    private AnalyticsManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        build();
    }

    /** A manager without providers, as a new launch of the app builds it. */
    private void build() {
        // The recording modifier is added at build time, so it runs before any modifier added
        // later with addEventModifier.
        manager = AnalyticsManager.init(activity, new GDPRHelper.Builder(activity).build())
                .withModifier(new AnalyticsEventModifier() {
                    @Override
                    public void editParameters(String eventName, Map<String, String> parameters) {
                        delivered.add(eventName + parameters);
                    }
                })
                .finishInit();
        manager.addListener(new AnalyticsListener() {
            @Override
            public void onSessionStarted() {
                sessions.add("started");
            }

            @Override
            public void onSessionEnded() {
                sessions.add("ended");
            }

            @Override
            public void onEventPosted(String event, Map<String, String> attributes, boolean once) {
            }
        });
    }

    /**
     * Ending and then starting on the same activity gives the same manager a new session.
     */
    private void newSession() {
        manager.endSession(activity);
        manager.startSession(activity);
    }

    @Test
    public void sessionsAreCountedAcrossActivities() {
        // Two starts followed by one end leave a session open: the callbacks fire only on the
        // first start and on the end that closes the last one.
        manager.startSession(activity);
        manager.startSession(activity);
        manager.endSession(activity);
        assertEquals(List.of("started"), sessions);

        manager.endSession(activity);
        assertEquals(List.of("started", "ended"), sessions);
    }

    @Test
    public void pendingEventsGoOutOnceAtTheNextSessionStart() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("k", "v");
        // Events sent before any session are held, not delivered, and they survive the rebuild
        // below.
        manager.sendEvent("A", attributes);
        manager.sendEvent("B");
        assertEquals(List.of(), delivered);

        // The new manager delivers the held events in send order at its first session start. A
        // later session does not resend them, so the count stays at 2.
        build();
        manager.startSession(activity);
        assertEquals(List.of("A{k=v}", "B{}"), delivered);

        newSession();
        assertEquals(2, delivered.size());
    }

    @Test
    public void onceOnlyEventsGoOutOncePerInstall() {
        // The first call is accepted and returns true. The second call before the session is not
        // delivered, since only one "Intro" arrives.
        assertTrue(manager.sendEventOnce("Intro"));
        manager.sendEventOnce("Intro");
        manager.startSession(activity);
        assertEquals(List.of("Intro{}"), delivered);

        // Once an event has gone out, later calls return false even in a new session.
        assertFalse(manager.sendEventOnce("Intro"));
        newSession();
        assertEquals(List.of("Intro{}"), delivered);

        // During an open session a once-only event goes out at once.
        assertTrue(manager.sendEventOnce("Outro"));
        assertFalse(manager.sendEventOnce("Outro"));
        assertEquals(List.of("Intro{}", "Outro{}"), delivered);
    }

    @Test
    public void invalidAttributesAreDroppedBeforeModifiersRun() {
        // This modifier runs after the recording one, so the key it adds is missing from the
        // recorded string.
        manager.addEventModifier(new AnalyticsEventModifier() {
            @Override
            public void editParameters(String eventName, Map<String, String> parameters) {
                parameters.put("added", "");
            }
        });
        manager.startSession(activity);
        Map<String, String> attributes = new HashMap<>();
        // The empty-valued attribute is removed before any modifier runs. The caller's own map is
        // changed: it loses "empty" and gains "added", whose empty value is kept because it was
        // added after the filtering.
        attributes.put("empty", "");
        attributes.put("ok", "1");
        manager.sendEvent("E", attributes);

        assertEquals(List.of("E{ok=1}"), delivered);
        assertEquals(Map.of("ok", "1", "added", ""), attributes);
    }
}
