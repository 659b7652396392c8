/*
 * Drives the GDPR helper through its Unity wrapper in a Robolectric activity under a chosen
 * default locale, and checks the consent messages it logs under the Unity tag as well as the state
 * its static getters report. Each test calls init, which sets the locale, builds a started
 * activity, hands it to the wrapper and drains the main looper, and then reads and clears the
 * captured log with unity. The wrapper's static instance and the default locale are JVM-wide, so
 * tearDown restores both after every test.
 */
package com.syrenor.libs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GDPRHelperTest {
    /**
     * Captured when the test object is created, before the test changes the default, so tearDown
     * can put it back.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
        // Resets the static wrapper state so one test's helper does not carry over into the next.
        GDPRHelperWrapper.instance = null;
    }

    private ActivityController<Activity> init(Locale locale) {
        // The locale must be set before Init, because the country check under test follows it: in
        // these tests GERMANY, UK and FRANCE count as GDPR countries and US does not.
        Locale.setDefault(locale);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        GDPRHelperWrapper.Init(controller.get());
        // Robolectric's paused looper holds posted work; idling runs it so the consent messages
        // are logged before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Strips the binding prefix so expectations read as bare calls, e.g.
            // OnConsentResolved(1).
            messages.add(item.msg.replace("AndroidGDPRHelperBinding.", ""));
        }
        // Clearing makes each call return only the messages logged since the previous call.
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void eachActivityStartTellsUnityTheConsentState() {
        ActivityController<Activity> controller = init(Locale.GERMANY);
        // OnConsentResolved is absent here: a user in a GDPR country who has not answered is not
        // resolved yet.
        List<String> expected = List.of("OnGDPRConsentStatusUpdated(0)", "OnShouldAskForConsentUpdated(true)");
        assertEquals(expected, unity());

        // A full stop and restart must repeat the same two updates, so Unity hears the state on
        // every start, not only the first.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, unity());
    }

    @Test
    public void userInGdprCountryWithoutGrantIsAsked() {
        init(Locale.UK);
        assertTrue(GDPRHelperWrapper.userIsInGDPRCountry());
        assertTrue(GDPRHelperWrapper.shouldAskForConsent());
        assertEquals(GDPRHelper.ConsentStatus.UNKNOWN.getValue(), GDPRHelperWrapper.getCurrentConsentStatus());
    }

    @Test
    public void userOutsideGdprCountriesResolvesWithoutAsking() {
        init(Locale.US);
        // Outside GDPR countries consent counts as granted (1) and is resolved at once, without
        // asking.
        assertEquals(List.of("OnGDPRConsentStatusUpdated(1)", "OnShouldAskForConsentUpdated(false)",
                "OnConsentResolved(1)"), unity());
        assertFalse(GDPRHelperWrapper.userIsInGDPRCountry());
        assertFalse(GDPRHelperWrapper.shouldAskForConsent());
        assertEquals(GDPRHelper.ConsentStatus.GRANTED.getValue(), GDPRHelperWrapper.getCurrentConsentStatus());
    }

    @Test
    public void grantResolvesConsentAndLastsAcrossANewHelper() {
        init(Locale.FRANCE);
        // Discards the start-up messages so only the effect of the grant is compared.
        unity();
        GDPRHelperWrapper.grantConsent();
        List<String> granted = List.of("OnGDPRConsentStatusUpdated(1)", "OnShouldAskForConsentUpdated(false)",
                "OnConsentResolved(1)");
        assertEquals(granted, unity());

        // Dropping the instance and calling init again models a new launch; the grant must hold
        // without the old helper object.
        GDPRHelperWrapper.instance = null;
        init(Locale.FRANCE);
        assertEquals(granted, unity());
        assertFalse(GDPRHelperWrapper.shouldAskForConsent());
    }
}
