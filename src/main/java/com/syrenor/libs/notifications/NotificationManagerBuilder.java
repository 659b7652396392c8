/*
 * Gathers the pieces the notification manager needs through chained setters, then checks them in
 * build before calling the package-private constructor, which also registers the result as the
 * singleton. Analytics, remote config and a default config are always required. When the default
 * config turns remote push on, build also requires a GCM project number, a user ID and an app
 * name.
 */
package com.syrenor.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.remoteconfig.RemoteConfig;

import java.util.List;

/**
 * Builder for the {@link NotificationManager} used to set
 * implementations for required internal components.
 */
public class NotificationManagerBuilder {

    private final Context context;
    private AnalyticsManager analyticsManager;

    private RemoteConfig remoteConfig;
    private NotificationConfig defaultConfig;

    private String userId;
    private List<String> optOuts;

    private boolean debug;

    /**
     * Base constructor for the builder.
     *
     * @param context application context.
     */
    public NotificationManagerBuilder(@NonNull final Context context) {
        // Checked here because @NonNull is not enforced at runtime, and the manager needs the
        // context to load state and reach system services.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // Kept as given; the manager itself switches to the application context.
        this.context = context;
    }

    /**
     * Sets a custom analytics manager.
     *
     * @param manager analytics manager.
     * @return builder instance.
     */
    public NotificationManagerBuilder withAnalyticsManager(@NonNull final AnalyticsManager manager) {
        this.analyticsManager = manager;
        return this;
    }

    /**
     * Sets a {@link RemoteConfig} instance.
     *
     * @param config remote config instance.
     * @return builder instance.
     */
    public NotificationManagerBuilder withRemoteConfig(@NonNull final RemoteConfig config) {
        this.remoteConfig = config;
        return this;
    }

    /**
     * Defines a {@link NotificationConfig} instance for
     * when the remote config fetch fails.
     *
     * @param config default config.
     * @return builder instance.
     */
    public NotificationManagerBuilder withDefaultConfig(@NonNull final NotificationConfig config) {
        this.defaultConfig = config;
        return this;
    }

    /**
     * Sets the current user id.
     *
     * @param userId unique user id.
     * @return builder instance.
     */
    public NotificationManagerBuilder withUserId(final String userId) {
        // Optional unless the default config has remote push enabled; build checks it then.
        this.userId = userId;
        return this;
    }

    /**
     * Sets a list of GCM topics to opt out.
     *
     * @param optOuts list new opt outs.
     * @return builder instance.
     */
    public NotificationManagerBuilder withOptOuts(final List<String> optOuts) {
        // May be null; the list is passed to the state as is, without copying.
        this.optOuts = optOuts;
        return this;
    }

    /**
     * Sets whether or not the app is in debug mode.
     *
     * @param debug {@code true} to enable debug mode.
     * @return builder instance.
     */
    public NotificationManagerBuilder withDebug(final boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Builds the notification manager.
     *
     * @return manager.
     */
    public NotificationManager build() {
        // Checks run in this order, and the first missing piece throws; note the analytics check
        // throws IllegalStateException while the others throw IllegalArgumentException.
        if (analyticsManager == null) {
            throw new IllegalStateException("Analytics manager cannot be null");
        }
        if (remoteConfig == null) {
            throw new IllegalArgumentException("Remote config cannot be null");
        }
        if (defaultConfig == null) {
            throw new IllegalArgumentException("Default config cannot be null");
        }
        // Only the default config is checked here; a config that arrives later from RemoteConfig
        // is not checked by this builder.
        if (defaultConfig.isRemoteEnabled()) {
            if (TextUtils.isEmpty(defaultConfig.getGcmProjectNumber())) {
                throw new IllegalArgumentException("The GCM project number in the default config " +
                        "must be specified");
            }
            // Although the message speaks of the default config, it is the user ID set through
            // withUserId that is checked here.
            if (TextUtils.isEmpty(userId)) {
                throw new IllegalArgumentException("The Apollo user ID in the default config " +
                        "must be specified");
            }
            if (TextUtils.isEmpty(defaultConfig.getGcmAppName())) {
                throw new IllegalArgumentException("The Apollo app name in the default config " +
                        "must be specified");
            }
        }

        // The constructor sets the singleton, so after this returns, NotificationManager.init
        // throws if it is called again.
        return new NotificationManager(context, userId, optOuts, analyticsManager, remoteConfig, defaultConfig, debug);
    }
}
