/*
 * The notification settings that come from remote config under "ApolloNotifications" (RemoteConfig
 * turns the JSON into this class with Gson) or from the app's default config, and that
 * NotificationState persists with Gson. Plain fields, so the JSON keys are the field names; a key
 * missing from the JSON keeps the value set here. The boxed fields stay null until set, and null
 * means "leave the notification's own value".
 */
package com.syrenor.libs.notifications;

/**
 * Configuration of the notification manager.
 */
public class NotificationConfig {

    private boolean enabled = true;
    private boolean remoteEnabled;
    private boolean showRemoteNotifications = true;
    private String gcmProjectNumber;
    private String gcmAppName;

    private String defaultTitle;
    private Integer defaultIcon;
    private String channelID;

    private boolean scheduleRetentionNotifications;
    private String retentionTitle;
    private String[] retentionMessages;
    private int[] retentionDays;

    private long[] vibrationPattern;
    private Boolean wakeUp;
    private Boolean soundEnabled;
    private Integer lightColorArgb;
    private Integer lightOnMs;
    private Integer lightOffMs;

    /**
     * A config with notifications on, remote push off and no retention reminders.
     */
    public NotificationConfig() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }

    public boolean shouldShowRemoteNotifications() {
        return showRemoteNotifications;
    }

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    public String getGcmAppName() {
        return gcmAppName;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public Integer getDefaultIcon() {
        return defaultIcon;
    }

    public String getChannelID() {
        return channelID;
    }

    public boolean shouldScheduleRetentionNotifications() {
        return scheduleRetentionNotifications;
    }

    public String getRetentionTitle() {
        return retentionTitle;
    }

    public String[] getRetentionMessages() {
        return retentionMessages;
    }

    /**
     * One reminder per entry, each that many days after the config is applied.
     */
    public int[] getRetentionDays() {
        return retentionDays;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public Boolean getWakeUp() {
        return wakeUp;
    }

    public Boolean isSoundEnabled() {
        return soundEnabled;
    }

    public Integer getLightColorArgb() {
        return lightColorArgb;
    }

    public Integer getLightOnMs() {
        return lightOnMs;
    }

    public Integer getLightOffMs() {
        return lightOffMs;
    }

    @Override
    public String toString() {
        return NotificationManager.GSON.toJson(this);
    }
}
