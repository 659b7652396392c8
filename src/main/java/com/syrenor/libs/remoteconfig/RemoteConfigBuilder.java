package com.syrenor.libs.remoteconfig;

import android.content.Context;

import com.syrenor.libs.analytics.AnalyticsManager;

import java.util.concurrent.TimeUnit;

/**
 * Used for configuring and creating RemoteConfig instances
 */
public class RemoteConfigBuilder {
    private final Context context;
    private       long    updateIntervalMillis;

    private boolean         passiveMode;
    private boolean         debug;
    private AnalyticsManager analyticsManager;
    private UpdateListener  listener;

    public RemoteConfigBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        this.context = context;
        // Default interval is 5 minutes, which is 300000 ms, unless withUpdateInterval replaces
        // it.
        this.updateIntervalMillis = TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * Creates a new RemoteConfig instance with the given parameters. If a listener is defined on
     * the builder, it will be automatically registered in this RemoteConfig instance
     *
     * @return remoteConfig instance
     */
    public RemoteConfig build() {
        // build always fails with IllegalArgumentException until withAnalyticsManager has received
        // a non-null value.
        if (analyticsManager == null) {
            throw new IllegalArgumentException("Analytics manager can't be null");
        }

        // Each call creates a new instance. Debug is applied after construction, and the listener
        // is registered only when one was set, so repeated builds share the same listener.
        RemoteConfig remoteConfig = new RemoteConfig(context, updateIntervalMillis, passiveMode);
        remoteConfig.setDebug(debug);
        if (listener != null) {
            remoteConfig.registerListener(listener);
        }

        return remoteConfig;
    }

    /**
     * AnalyticsManager is mandatory
     *
     * @param analyticsManager instance of an analytics manager
     * @return this builder instance
     */
    public RemoteConfigBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        // null is accepted here, but it makes build throw.
        this.analyticsManager = analyticsManager;
        return this;
    }

    /**
     * @param debug debug flag passed to the RemoteConfig instance
     * @return this builder instance
     */
    public RemoteConfigBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * @param passiveMode passive mode flag passed to the RemoteConfig instance
     * @return this builder instance
     */
    public RemoteConfigBuilder withPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
        return this;
    }

    /**
     * @param updateIntervalMillis update interval, min 1
     * @return this builder instance
     */
    public RemoteConfigBuilder withUpdateInterval(long updateIntervalMillis) {
        // 0 and negative values throw, and the previous interval stays in place.
        if (updateIntervalMillis < 1) {
            throw new IllegalArgumentException("Update interval can't be smaller than 1");
        }

        this.updateIntervalMillis = updateIntervalMillis;
        return this;
    }

    /**
     * @param listener listener registered on the built RemoteConfig instance
     * @return this builder instance
     */
    public RemoteConfigBuilder withUpdateListener(UpdateListener listener) {
        // Passing null clears a listener set earlier.
        this.listener = listener;
        return this;
    }
}
