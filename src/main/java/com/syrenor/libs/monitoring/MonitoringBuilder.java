package com.syrenor.libs.monitoring;

import android.content.Context;

public class MonitoringBuilder {
    private Context mContext;
    private boolean mDebug;

    MonitoringBuilder(Context context) {
        mContext = context;
    }

    /**
     * <p>Builds the singleton instance</p>
     *
     * @return the built instance
     */
    public synchronized Monitoring build() {
        // Once sInstance is set, the context and debug flag given to this builder are ignored.
        return Monitoring.sInstance == null ? new Monitoring(mContext, mDebug) : Monitoring.sInstance;
    }

    /**
     * <p>Sets any debug flags and returns the builder instance for chaining</p>
     *
     * @param isDebug true to enable debug mode, false otherwise
     * @return the builder
     */
    public MonitoringBuilder withDebug(boolean isDebug) {
        mDebug = isDebug;
        return this;
    }
}
