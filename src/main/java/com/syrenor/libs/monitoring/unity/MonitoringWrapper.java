package com.syrenor.libs.monitoring.unity;

import android.content.Context;

import com.syrenor.libs.monitoring.Monitoring;
import com.syrenor.libs.monitoring.MonitoringEventSender;

import java.util.Map;

/**
 * Public utility class
 */
public class MonitoringWrapper {
    /**
     * Null until Init runs; every other method here dereferences it, so Init must be called first.
     */
    public static MonitoringEventSender sEventSender;

    /**
     * Initializes the monitoring framework if needed and creates the Unity sender.
     * @param aContext context used to initialize monitoring
     */
    public static void Init(Context aContext) {
        // Only builds the framework when nothing else has, so an existing setup is kept. A new
        // sender is still created on every call and replaces the previous one.
        if (!Monitoring.hasBeenInitialized()) {
            Monitoring.init(aContext).build();
        }
        sEventSender = Monitoring.getInstance().createSender("Unity", "1.0.5", null);
    }

    /**
     * True if the monitoring framework should send any events, false otherwise.
     * @return Whether the monitoring framework should send or drop incoming events.
     */
    public static boolean IsEnable() {
        return sEventSender.isEnable();
    }

    /**
     * True if the monitoring framework should send any events, false otherwise.
     */
    public static void SetEnable(boolean aEnable) {
        sEventSender.setEnable(aEnable);
    }

    /**
     * Sends an event.
     * @param aName the event name.
     */
    public static void send(String aName) {
        sEventSender.send(aName);
    }

    /**
     * Sends an event.
     * @param aName the event name.
     * @param aParams extra params associated to this event.
     */
    public static void send(String aName, Map<String, String> aParams) {
        sEventSender.send(aName, aParams);
    }
}
