/*
 * Checks RemoteConfig's fetch cycle against the remote-config server. A value defined locally is
 * returned until the first fetch replaces it, each timer interval fetches again, an unchanged
 * payload counts as unnecessary, and a failed fetch keeps the last payload. Listener events are
 * recorded as words and awaited by polling and idling the paused main looper. A second
 * RemoteConfig, built directly, models the next launch and must answer from the stored payload
 * before any fetch.
 */
package com.syrenor.libs.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.gdpr.GDPRHelper;
import com.syrenor.libs.notifications.NotificationConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import standin.RemoteConfigServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * The top-level key in the served JSON whose object is read back as a NotificationConfig.
     */
    private static final String KEY = "ApolloNotifications";

    private static UpdateListener recorder(final List<String> events) {
        return new UpdateListener() {
            public void onUpdateStarted() { events.add("started"); }
            public void onUpdateFinished() { events.add("finished"); }
            public void onUpdateFailed() { events.add("failed"); }
            public void onUpdateUnnecessary() { events.add("unnecessary"); }
        };
    }

    /** Runs the main looper until the listener has heard {@code count} events (10 s at most). */
    private static void awaitEvents(List<String> events, int count) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        // Stops as soon as count events are in; on a timeout the assertion that follows reports
        // the shortfall.
        for (int i = 0; i < 50 && events.size() < count; i++) {
            main.poll(200);
            main.idle();
        }
    }

    @Test
    public void fetchesAtStartAndEveryIntervalAndKeepsThePayload() throws Exception {
        File data = File.createTempFile("remote-config", ".json");
        Files.write(data.toPath(), "{\"ApolloNotifications\": {\"defaultTitle\": \"Fetched\"}}".getBytes());
        RemoteConfigServer.data = data;
        RemoteConfigServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AnalyticsManager analytics = AnalyticsManager.init(context, new GDPRHelper.Builder(activity).build()).finishInit();
        List<String> events = new ArrayList<>();
        // The 60000 ms interval is the timer that the one-minute idleFor steps below advance.
        RemoteConfig config = new RemoteConfigBuilder(context).withAnalyticsManager(analytics).withDebug(true)
                .withUpdateInterval(60000).withUpdateListener(recorder(events)).build();
        NotificationConfig defaults = new NotificationConfig();
        config.defineDefaultValue(KEY, defaults);
        // Before any fetch, the very default object is returned, not a copy.
        assertSame(defaults, config.getData(KEY));

        awaitEvents(events, 2);
        assertEquals(Arrays.asList("started", "finished"), events);
        assertEquals("Fetched", ((NotificationConfig) config.getData(KEY)).getDefaultTitle());

        // the next interval brings the same payload
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitEvents(events, 4);
        assertEquals(Arrays.asList("started", "unnecessary"), events.subList(2, 4));

        // the server fails: the payload fetched before stays
        data.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitEvents(events, 6);
        assertEquals(Arrays.asList("started", "failed"), events.subList(4, 6));
        assertEquals("Fetched", ((NotificationConfig) config.getData(KEY)).getDefaultTitle());

        // next launch, passive: the stored payload answers before any fetch, and no timer runs
        List<String> nextEvents = new ArrayList<>();
        // Built without the builder and without analytics; only its start fetch is expected.
        RemoteConfig next = new RemoteConfig(context, 60000, true);
        next.registerListener(recorder(nextEvents));
        next.defineDefaultValue(KEY, defaults);
        // Fetched is returned before any fetch, so the payload was kept from the previous
        // instance.
        assertEquals("Fetched", ((NotificationConfig) next.getData(KEY)).getDefaultTitle());
        awaitEvents(nextEvents, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Only the start fetch ran, and it failed because the file is gone; the idle minute added
        // no events, so this instance runs no timer.
        assertEquals(Arrays.asList("started", "failed"), nextEvents);
    }
}
