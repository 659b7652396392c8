/*
 * Turns each event of one component into a single JSON line and hands it to Monitoring, which
 * stores it on its own background thread. The enable flag is volatile, so another thread can
 * switch it off, and after that each send drops its event before building anything.
 */
package com.syrenor.libs.monitoring;

import com.syrenor.libs.core.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the events of one component (name and version) to the monitoring framework, each as one
 * JSON line.
 */
public class MonitoringEventSender {
    private final Monitoring mMonitoring;
    private final String mName;
    private final String mVersion;
    private final Map<String, String> mDefaultParams;
    private volatile boolean mEnable = true;

    MonitoringEventSender(Monitoring monitoring, String name, String version, Map<String, String> defaultParams) {
        mMonitoring = monitoring;
        mName = name;
        mVersion = version;
        mDefaultParams = defaultParams;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void send(String name) {
        send(name, null);
    }

    public void send(String name, Map<String, String> params) {
        if (!mEnable) {
            Logger.log(this, "Sender disabled, dropping: %s", name);
            return;
        }

        // Call params override defaults with the same key: defaults {"a":"1"} and params {"a":"2"}
        // give "a":"2". Both maps are left unchanged.
        final Map<String, String> allParams = new HashMap<>();
        if (mDefaultParams != null) allParams.putAll(mDefaultParams);
        if (params != null) allParams.putAll(params);

        final Map<String, Object> event = new LinkedHashMap<>();
        event.put("sender", mName);
        event.put("version", mVersion);
        event.put("event", name);
        event.put("params", new JSONObject(allParams));
        // Wall-clock milliseconds at the time of sending, not when the event is stored.
        event.put("time", System.currentTimeMillis());
        // The trailing newline keeps each stored blob to one event per line, as addEvent requires.
        mMonitoring.addEvent(new JSONObject(event).toString() + "\n");
    }
}
