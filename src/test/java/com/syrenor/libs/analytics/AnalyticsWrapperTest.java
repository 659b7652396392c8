/*
 * Runs the Unity-facing AnalyticsWrapper under Robolectric and checks what it uploads by posting
 * JSON queries to a local events validator server. Each test has a token from System.nanoTime that
 * goes into the upload URL and into every query, so uploads from other tests never match. setUp
 * starts the server, points the Localytics upload at it and brings an activity to the front with
 * GDPR ready. tearDown restores the locale and clears the static wrapper state that would
 * otherwise carry into the next test.
 */
package com.syrenor.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.localytics.android.LocalyticsSession;
import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.EventsValidator;

/** The Unity jobs, through AnalyticsWrapper; uploads are read back from the events validator. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsWrapperTest {
    /**
     * A new token for each test instance, because JUnit creates one instance per test method.
     */
    private final String token = String.valueOf(System.nanoTime());
    private final Locale savedLocale = Locale.getDefault();
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        EventsValidator.start();
        // This is a static field, so each test sets it again with its own token.
        LocalyticsSession.UploadHandler.ANALYTICS_GOOGLE_URL =
                "http://events-validator.example/uploads?token=" + token;
        controller = Robolectric.buildActivity(Activity.class).setup();
        GDPRHelperWrapper.Init(controller.get());
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
        GDPRHelperWrapper.instance = null;
        // The header and extra data are static; they are cleared so one test's values don't reach
        // the next test's uploads.
        AnalyticsWrapper.SetHeader(null);
        AnalyticsWrapper.SetExtraData(null);
    }

    private void init() {
        AnalyticsWrapper.Init(controller.get(), "FLURRY_TEST_KEY", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game goes to the background: the session ends and Luna uploads. */
    private void leaveGame() throws InterruptedException {
        // Pausing and stopping the only activity ends the session, which triggers the upload. The
        // test fails unless an upload for this token arrives within 10000 ms.
        controller.pause().stop();
        assertTrue(EventsValidator.awaitUploads(token, 1, 10000));
    }

    private boolean query(String path, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://events-validator.example/query/" + path).openConnection();
        // The query is a POST whose JSON body holds the token plus the given fields. A 200 status
        // counts as a match; any other status counts as none.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"token\":\"" + token + "\"," + fields + "}").getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode() == 200;
    }

    private boolean uploaded(String name, String attrsRegex) throws Exception {
        // Both parts are regexes over the uploaded JSON, with "." standing for the quote and colon
        // characters: ".*level.:.3.*" matches "level":"3".
        return query("event", "\"nameRegex\":\"" + name + "\",\"attrsRegex\":\"" + attrsRegex + "\"");
    }

    private static Map<String, String> params(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void initRunsTheSessionWhileTheGameIsInFront() throws Exception {
        init();
        // idle() lets the work that Init posted start the session before the event is logged.
        idle();
        AnalyticsWrapper.LogEvent("Level_Start", params("level", "3"), false);
        leaveGame();

        assertTrue(uploaded("Level_Start", ".*level.:.3.*"));
        assertEquals(1, AnalyticsWrapper.GetSessionCount());
    }

    @Test
    public void eventsCarryExtraDataAndOneTimeEventsGoOutOnce() throws Exception {
        init();
        idle();
        // Extra data set once is added to each event that follows. The lookaheads need both "step"
        // 1 and "ab" blue, in either order.
        AnalyticsWrapper.SetExtraData(params("ab", "blue"));
        AnalyticsWrapper.LogEvent("Tutorial_Done", params("step", "1"), true);
        // A second once-only event with the same name is dropped, so no upload holds step 2.
        AnalyticsWrapper.LogEvent("Tutorial_Done", params("step", "2"), true);
        leaveGame();

        assertTrue(uploaded("Tutorial_Done", "(?=.*step.:.1)(?=.*ab.:.blue).*"));
        assertFalse(uploaded("Tutorial_Done", ".*step.:.2.*"));
    }

    @Test
    public void eventsBeforeTheSessionGoOutWhenItStarts() throws Exception {
        init();
        // These are logged before idle(), so no session is running yet. Both go out when it
        // starts, including a once-only event with null attributes.
        AnalyticsWrapper.LogEvent("Boot", params("cold", "yes"), false);
        AnalyticsWrapper.LogEvent("First_Boot", null, true);
        idle();
        leaveGame();

        assertTrue(uploaded("Boot", ".*cold.:.yes.*"));
        assertTrue(uploaded("First_Boot", ".*"));
    }

    @Test
    public void trackScreenReachesTheUpload() throws Exception {
        init();
        idle();
        AnalyticsWrapper.TrackScreen("Shop");
        leaveGame();

        assertTrue(uploaded("Shop", ".*"));
    }

    @Test
    public void installInfoOfAFreshInstall() {
        init();
        idle();

        // A fresh install counts as a first run but not a reinstall, and it has one session after
        // the first session starts.
        assertTrue(AnalyticsWrapper.IsFirstRun());
        assertFalse(AnalyticsWrapper.IsReinstall());
        assertNotNull(AnalyticsWrapper.GetActivationDate());
        assertEquals(36, AnalyticsWrapper.GetFirstInstallId().length());
        assertEquals(1, AnalyticsWrapper.GetSessionCount());
        assertEquals(3238, AnalyticsWrapper.GetFirstInstallAppVersion());
        assertFalse(AnalyticsWrapper.IsRooted());
    }

    @Test
    public void aFirstInstallIdRestoredByBackupMeansReinstall() {
        // commit() writes at once, so the stored id is in place before Init reads it. Because of
        // that id, the run counts as a reinstall while still being a first run, and the restored
        // id is kept.
        controller.get().getSharedPreferences("AnalyticsInfo", 0).edit()
                .putString("first_install_id", "restored").commit();
        init();

        assertTrue(AnalyticsWrapper.IsReinstall());
        assertTrue(AnalyticsWrapper.IsFirstRun());
        assertEquals("restored", AnalyticsWrapper.GetFirstInstallId());
    }

    @Test
    public void headerModifiersReachTheUploadedHeader() throws Exception {
        init();
        idle();
        Map<String, String> header = new HashMap<>();
        // "cohort" is put into the map after SetHeader and is still expected in the upload, so the
        // map must be read when the upload happens.
        AnalyticsWrapper.SetHeader(header);
        header.put("cohort", "b");
        // The header is built from three sources: the map, a key and value modifier through the
        // wrapper, and a modifier object on the wrapper's manager. The regex requires all three.
        AnalyticsWrapper.AddHeaderModifier("player_id", "p1");
        AnalyticsWrapper.instance.addHeaderModifier(new AnalyticsHeaderModifier() {
            @Override
            public void editHeader(Map<String, String> header) {
                header.put("is_paying_user", "false");
            }
        });
        leaveGame();

        assertTrue(query("header",
                "\"regex\":\"(?=.*cohort.:.b)(?=.*player_id.:.p1)(?=.*is_paying_user.:.false).*\""));
    }

    @Test
    public void anIdentifierSetBeforeTheFirstSessionReachesTheUploadedHeader() throws Exception {
        init();
        // Added before idle(), so before the first session has started.
        AnalyticsWrapper.AddHeaderModifier("player_id", "p0");
        idle();
        leaveGame();

        assertTrue(query("header", "\"regex\":\".*player_id.:.p0.*\""));
    }

    @Test
    public void consentChangesReachFlurry() {
        // With a German default locale the user is in GDPR scope for Flurry; granting consent then
        // takes the user out of scope.
        Locale.setDefault(Locale.GERMANY);
        init();
        idle();
        // The activity goes back through the full cycle to resumed before Flurry's consent is
        // read.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(FlurryAgent.getFlurryConsent().isGdprScope());

        GDPRHelperWrapper.grantConsent();
        assertFalse(FlurryAgent.getFlurryConsent().isGdprScope());
    }
}
