/*
 * Static entry points that build one shared analytics manager and forward event, screen and
 * install-info calls to it or to the info retriever. Init must run first, since every other method
 * reads the static instance or context it fills in. Two modifiers registered in Init read the
 * static header and extraData maps each time they run, so SetHeader and SetExtraData called at any
 * later point change what later events carry.
 */
package com.syrenor.libs.analytics.unity;

import android.app.Activity;
import android.content.Context;

import com.syrenor.libs.analytics.AnalyticsEventModifier;
import com.syrenor.libs.analytics.AnalyticsHeaderModifier;
import com.syrenor.libs.analytics.AnalyticsInfo;
import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.core.Logger;
import com.syrenor.libs.gdpr.unity.GDPRHelperWrapper;
import com.localytics.android.Constants;

import java.util.Map;

public class AnalyticsWrapper {

    public static AnalyticsManager instance;
    private static Context context;
    private static Map<String, String> header;
    private static Map<String, String> extraData;

    /**
     * Keeps the application context rather than the activity so later info lookups do not hold the
     * activity. The manager is built before the fragment is attached to the activity.
     */
    public static void Init(Activity activity, String flurryKey, boolean debug) {
        context = activity.getApplicationContext();
        instance = AnalyticsManager.init(context, GDPRHelperWrapper.instance)
                .withLuna(false)
                .withFlurry(flurryKey)
                .withDebug(debug)
                .withModifier(new AnalyticsEventModifier() {
                    @Override
                    public void editParameters(String eventName, Map<String, String> parameters) {
                        // Runs on each event; extraData stays null until SetExtraData is called,
                        // and its entries overwrite event parameters with the same key.
                        if (extraData != null)
                            parameters.putAll(extraData);
                    }
                })
                .withModifier(new AnalyticsHeaderModifier() {
                    @Override
                    public void editHeader(Map<String, String> header) {
                        // The parameter shadows the static field, so the static map is reached
                        // through the class name and merged into the outgoing header.
                        if (AnalyticsWrapper.header != null)
                            header.putAll(AnalyticsWrapper.header);
                    }
                })
                .finishInit();
        AnalyticsFragment.attach(activity);
        if (debug) {
            Logger.setEnabled(true);
            Constants.IS_LOGGABLE = true;
        }
    }

    /**
     * oneTime selects sendEventOnce instead of sendEvent; parameters are passed through unchanged,
     * and the event modifier adds extraData later.
     */
    public static void LogEvent(String eventName, Map<String, String> parameters, boolean oneTime) {
        if (oneTime) {
            instance.sendEventOnce(eventName, parameters);
        } else {
            instance.sendEvent(eventName, parameters);
        }
    }

    public static void TrackScreen(String screenName) {
        instance.trackScreen(screenName);
    }

    public static boolean IsFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    public static boolean IsReinstall() {
        return !AnalyticsInfoRetriever.isFirstInstall(context);
    }

    public static String GetActivationDate() {
        return AnalyticsInfoRetriever.getActivationDate(context);
    }

    public static int GetSessionCount() {
        // The stored value is a string parsed with Integer.valueOf, with "0" when absent; a
        // non-numeric value throws NumberFormatException.
        return Integer.valueOf(instance.getInfo(AnalyticsInfo.SESSION_COUNT, "0"));
    }

    public static boolean IsRooted() {
        return false;
    }

    public static String GetFirstInstallId() {
        return AnalyticsInfoRetriever.getFirstInstallId(context);
    }

    public static int GetFirstInstallAppVersion() {
        return Integer.valueOf(instance.getInfo(AnalyticsInfo.FIRST_INSTALL_APP_VERSION, "0"));
    }

    /**
     * Keeps the caller's map by reference, so later changes to that map show up in later headers;
     * passing null stops the merge.
     */
    public static void SetHeader(Map<String, String> header) {
        AnalyticsWrapper.header = header;
    }

    public static void AddHeaderModifier(String key, String value) {
        instance.addHeaderModifier(key, value);
    }

    public static void SetExtraData(Map<String, String> data) {
        AnalyticsWrapper.extraData = data;
    }

}
