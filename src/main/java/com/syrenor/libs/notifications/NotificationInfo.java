/*
 * Describes one notification: content, icons, style, sound, vibration, lights, click target,
 * delays and free-form extras, all filled through chained with* setters. Instances travel as JSON
 * under TAG. toJson first records each icon id as entry name, type and package, and fromJson
 * resolves those names back into ids against the receiving context's resources. prepareForDisplay
 * assigns a fresh id from NotificationState and fills unset fields from its config before display.
 * Equality and hashing use only the id.
 */
package com.syrenor.libs.notifications;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationInfo implements Serializable {
    /**
     * Key of the intent or bundle extra that holds the JSON form.
     */
    public static final String TAG = "com.syrenor.libs.notifications.extra.notification_info";
    private static final Gson GSON = new Gson();
    private int id;
    private String channelID;
    private String code;
    private int smallIcon;
    private int largeIcon;
    /**
     * Boxed, unlike the other two icon ids, so null means no big picture.
     */
    private Integer bigPicture;
    private String bigPictureText;
    private String bigPictureTitle;
    private String bigPictureUrl;
    private int priority;
    private int visibility;
    private String ticker;
    private Integer colorArgb;
    private String title;
    private String text;
    private String group;
    /**
     * Null means unset, which lets prepareForDisplay apply the config default; isSoundEnabled
     * treats null as false.
     */
    private Boolean soundEnabled;
    private long[] vibrationPattern;
    /**
     * The three light fields are boxed for the same reason; their getters report null as 0.
     */
    private Integer lightColorArgb;
    private Integer lightOnMs;
    private Integer lightOffMs;
    private boolean autoCancel;
    private boolean remote;
    private boolean targetMain;
    private String targetActivity;
    /**
     * Written only through the package-private setSchedule.
     */
    private Long schedule;
    /**
     * Marked transient, so Gson skips it and the delays are not part of the JSON form.
     */
    private transient List<Long> delayInMillis;
    private CustomNotification customNotification;

    private Map<String, String> analyticsData;

    private Map<String, Object> extras;

    /**
     * These nine fields are filled by prepareForSerialization and read by
     * repairAfterSerialization; they carry the three icons across JSON as name, type and package.
     */
    private String smallIcon_name;
    private String smallIcon_defType;
    private String smallIcon_defPackage;
    private String largeIcon_name;
    private String largeIcon_defType;
    private String largeIcon_defPackage;
    private String bigPicture_name;
    private String bigPicture_defType;
    private String bigPicture_defPackage;

    /**
     * Also transient, so the pool is not serialized; prepareForDisplay draws one entry from it.
     */
    private transient String[] randomTexts;

    /**
     * Null means unset; shouldWakeUp treats null as true.
     */
    private Boolean wakeUp;

    /**
     * Defaults: default priority, private visibility, auto cancel on, an empty delay list, and the
     * main target on open.
     */
    public NotificationInfo() {
        this.priority = Notification.PRIORITY_DEFAULT;
        this.visibility = Notification.VISIBILITY_PRIVATE;
        this.autoCancel = true;
        this.delayInMillis = new ArrayList<>();
        this.targetMain = true;
    }


    public static NotificationInfo fromBundle(Bundle bundle, Context context) {
        // A null bundle gives null. A missing TAG string passes null to fromJson, which also
        // returns null.
        return (bundle == null) ? null : fromJson(bundle.getString(TAG), context);
    }

    public static NotificationInfo fromIntent(Intent intent, Context context) {
        return (intent == null) ? null : fromBundle(intent.getExtras(), context);
    }

    public static NotificationInfo fromJson(String json, Context context) {
        // Null or empty JSON returns null without parsing; Gson parse errors on malformed JSON are
        // not caught here.
        NotificationInfo notificationInfo = TextUtils.isEmpty(json) ? null : GSON.fromJson(json, NotificationInfo.class);
        if (notificationInfo != null) {
            // Replaces the icon ids with the ids found for the stored names in this context's
            // resources.
            notificationInfo.repairAfterSerialization(context);
        }
        return notificationInfo;
    }

    /**
     * Each icon sits in its own try block, so a failed lookup, for example for an id that does not
     * exist, leaves only that icon's name fields unchanged. A null bigPicture also fails its
     * block, because it is unboxed for the call.
     */
    private void prepareForSerialization(Context context) {
        Resources resources = context.getResources();

        try {
            smallIcon_name = resources.getResourceEntryName(smallIcon);
            smallIcon_defType = resources.getResourceTypeName(smallIcon);
            smallIcon_defPackage = resources.getResourcePackageName(smallIcon);
        } catch (Exception ex) {
            // do nothing
        }

        try {
            largeIcon_name = resources.getResourceEntryName(largeIcon);
            largeIcon_defType = resources.getResourceTypeName(largeIcon);
            largeIcon_defPackage = resources.getResourcePackageName(largeIcon);
        } catch (Exception ex) {
            // do nothing
        }

        try {
            bigPicture_name = resources.getResourceEntryName(bigPicture);
            bigPicture_defType = resources.getResourceTypeName(bigPicture);
            bigPicture_defPackage = resources.getResourcePackageName(bigPicture);
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * When getIdentifier finds no match it returns 0, which replaces the id carried in the JSON. A
     * smallIcon of 0 then makes hasRequiredElements false. If the call throws instead, the
     * deserialized id is kept.
     */
    private void repairAfterSerialization(Context context) {
        Resources resources = context.getResources();

        try {
            smallIcon = resources.getIdentifier(smallIcon_name, smallIcon_defType, smallIcon_defPackage);
        } catch (Exception ex) {
            // do nothing
        }

        try {
            largeIcon = resources.getIdentifier(largeIcon_name, largeIcon_defType, largeIcon_defPackage);
        } catch (Exception e) {
            // do nothing
        }

        try {
            bigPicture = resources.getIdentifier(bigPicture_name, bigPicture_defType, bigPicture_defPackage);
        } catch (Exception ex) {
            // do nothing
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationInfo that = (NotificationInfo) o;

        // Two instances with the same id are equal regardless of their other fields; hashCode
        // returns id to match.
        return id == that.id;
    }

    public Map<String, String> getAnalyticsData() {
        return analyticsData;
    }

    public Integer getBigPicture() {
        return bigPicture;
    }

    public String getBigPictureText() {
        return bigPictureText;
    }

    public String getBigPictureTitle() {
        return bigPictureTitle;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getCode() {
        return code;
    }

    public Integer getColorArgb() {
        return colorArgb;
    }

    public CustomNotification getCustomNotification() {
        return customNotification;
    }

    public List<Long> getDelayInMillis() {
        return delayInMillis;
    }

    /**
     * Each typed getExtra returns defaultValue when extras is null, the key is absent, or the
     * value is of another kind. Numeric overloads accept any Number and convert it, so a stored
     * 2.7 read as int gives 2; this also covers numbers that Gson reads back as Double after a
     * JSON round trip.
     */
    public double getExtra(String name, double defaultValue) {
        if (extras == null) {
            return defaultValue;
        }

        Object value = extras.get(name);
        return (value instanceof Number) ? ((Number) value).doubleValue() : defaultValue;
    }

    public float getExtra(String name, float defaultValue) {
        if (extras == null) {
            return defaultValue;
        }

        Object value = extras.get(name);
        return (value instanceof Number) ? ((Number) value).floatValue() : defaultValue;
    }

    public int getExtra(String name, int defaultValue) {
        if (extras == null) {
            return defaultValue;
        }

        Object value = extras.get(name);
        return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
    }

    public long getExtra(String name, long defaultValue) {
        if (extras == null) {
            return defaultValue;
        }

        Object value = extras.get(name);
        return (value instanceof Number) ? ((Number) value).longValue() : defaultValue;
    }

    /**
     * Unlike the typed overloads, this returns any non-null value as it is.
     */
    public Object getExtra(String name, Object defaultValue) {
        if (extras == null) {
            return defaultValue;
        }

        Object value = extras.get(name);
        return (value != null) ? value : defaultValue;
    }

    public String getExtra(String name, String defaultValue) {
        if (extras == null) {
            return defaultValue;
        }

        Object value = extras.get(name);
        return (value instanceof String) ? (String) value : defaultValue;
    }

    /**
     * Only a Boolean value counts, so a stored string "true" returns defaultValue.
     */
    public boolean getExtra(String name, boolean defaultValue) {
        if (extras == null) {
            return defaultValue;
        }

        Object value = extras.get(name);
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public String getGroup() {
        return group;
    }

    public int getId() {
        return id;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public int getLightColorArgb() {
        return lightColorArgb == null ? 0 : lightColorArgb;
    }

    public int getLightOffMs() {
        return lightOffMs == null ? 0 : lightOffMs;
    }

    public int getLightOnMs() {
        return lightOnMs == null ? 0 : lightOnMs;
    }

    public int getPriority() {
        return priority;
    }

    public String[] getRandomTexts() {
        return randomTexts;
    }

    Long getSchedule() {
        return schedule;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public String getText() {
        return text;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public int getVisibility() {
        return visibility;
    }

    public boolean hasAnalyticsData() {
        return analyticsData != null;
    }

    public boolean hasExtra(String name) {
        return extras != null && extras.containsKey(name);
    }

    /**
     * Requires a non-zero small icon. Without a custom notification, both title and text must also
     * be non-empty. With one, that custom notification's own requirements decide instead, and
     * title and text are not checked.
     */
    public boolean hasRequiredElements() {
        if (smallIcon != 0) {
            if (customNotification == null) {
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)) {
                    return true;
                }
            } else {
                return customNotification.hasRequiredElements();
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isSoundEnabled() {
        return Boolean.TRUE.equals(soundEnabled);
    }

    public boolean isTargetMain() {
        return targetMain;
    }

    /**
     * True once any withDelayIn* call has added at least one delay.
     */
    public boolean isTimestamped() {
        return !delayInMillis.isEmpty();
    }


    /**
     * The id is taken first, then each field still unset is filled from the config, and finally
     * the state is saved.
     */
    public void prepareForDisplay(NotificationState notificationState) {
        setId(notificationState.getNextId());

        // For smallIcon, 0 means unset, whereas the boxed fields use null.
        if (smallIcon == 0 && notificationState.getConfig().getDefaultIcon() != null) {
            withSmallIcon(notificationState.getConfig().getDefaultIcon());
        }

        if (title == null && notificationState.getConfig().getDefaultTitle() != null) {
            withTitle(notificationState.getConfig().getDefaultTitle());
        }

        // A random text replaces any text already set. Math.random() lies in [0,1), so with three
        // texts a draw of 0.7 gives 2.1, which truncates to index 2.
        if (randomTexts != null && randomTexts.length > 0) {
            withText(randomTexts[(int) (Math.random() * randomTexts.length)]);
        }

        if (vibrationPattern == null && notificationState.getConfig().getVibrationPattern() != null) {
            withVibration(notificationState.getConfig().getVibrationPattern());
        }

        if (wakeUp == null && notificationState.getConfig().getWakeUp() != null) {
            withWakeUp(notificationState.getConfig().getWakeUp());
        }

        if (soundEnabled == null && notificationState.getConfig().isSoundEnabled() != null) {
            withDefaultSound(notificationState.getConfig().isSoundEnabled());
        }

        // Each of the three light steps passes the other two current values back in, so only one
        // field changes per step. For example, with only lightOffMs set to 500 and a config that
        // has a color and an on time, the first step sets the color, the second sets the on time,
        // and 500 is kept.
        if (lightColorArgb == null && notificationState.getConfig().getLightColorArgb() != null) {
            withLights(notificationState.getConfig().getLightColorArgb(), lightOnMs, lightOffMs);
        }

        if (lightOnMs == null && notificationState.getConfig().getLightOnMs() != null) {
            withLights(lightColorArgb, notificationState.getConfig().getLightOnMs(), lightOffMs);
        }

        if (lightOffMs == null && notificationState.getConfig().getLightOffMs() != null) {
            withLights(lightColorArgb, lightOnMs, notificationState.getConfig().getLightOffMs());
        }

        if (channelID == null && notificationState.getConfig().getChannelID() != null) {
            withChannel(notificationState.getConfig().getChannelID());
        }


        // The state is saved even when no default was applied.
        notificationState.save();
    }

    void setId(int id) {
        this.id = id;
    }

    void setSchedule(Long schedule) {
        this.schedule = schedule;
    }

    /**
     * An unset wake-up counts as true.
     */
    public boolean shouldWakeUp() {
        return wakeUp == null || wakeUp;
    }

    /**
     * prepareForSerialization writes the resource-name fields into this instance before
     * serializing, so calling toJson also modifies the object.
     */
    public String toJson(Context context) {
        prepareForSerialization(context);
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "NotificationInfo[id=%d]", id);
    }

    public NotificationInfo withAnalyticsData(Map<String, String> analyticsData) {
        this.analyticsData = analyticsData;
        return this;
    }

    public NotificationInfo withAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public NotificationInfo withBigPicture(Integer bigPicture) {
        this.bigPicture = bigPicture;
        return this;
    }

    public NotificationInfo withBigPictureText(String bigPictureText) {
        this.bigPictureText = bigPictureText;
        return this;
    }

    public NotificationInfo withBigPictureTitle(String bigPictureTitle) {
        this.bigPictureTitle = bigPictureTitle;
        return this;
    }

    public NotificationInfo withBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
        return this;
    }

    public NotificationInfo withChannel(String channelID) {
        this.channelID = channelID;
        return this;
    }

    public NotificationInfo withCode(String code) {
        this.code = code;
        return this;
    }

    public NotificationInfo withColorArgb(Integer colorArgb) {
        this.colorArgb = colorArgb;
        return this;
    }

    public NotificationInfo withCustomNotification(CustomNotification customNotification) {
        this.customNotification = customNotification;
        return this;
    }

    public NotificationInfo withDefaultSound(boolean sound) {
        this.soundEnabled = sound;
        return this;
    }

    /**
     * Each withDelayIn* call replaces the previous list rather than appending to it; for example,
     * withDelayInHours(1, 24) stores 3600000 and 86400000 ms.
     */
    public NotificationInfo withDelayInDays(int... days) {
        delayInMillis.clear();
        for (int day : days) {
            delayInMillis.add(TimeUnit.DAYS.toMillis(day));
        }
        return this;
    }

    public NotificationInfo withDelayInHours(long... hours) {
        delayInMillis.clear();
        for (long hour : hours) {
            delayInMillis.add(TimeUnit.HOURS.toMillis(hour));
        }
        return this;
    }

    public NotificationInfo withDelayInMillis(long... millis) {
        delayInMillis.clear();
        for (long milli : millis) {
            delayInMillis.add(milli);
        }
        return this;
    }

    public NotificationInfo withDelayInSeconds(long... seconds) {
        delayInMillis.clear();
        for (long second : seconds) {
            delayInMillis.add(TimeUnit.SECONDS.toMillis(second));
        }
        return this;
    }

    /**
     * Creates the map on first use; putting an existing key overwrites its value.
     */
    public NotificationInfo withExtra(String name, Object value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }

        this.extras.put(name, value);
        return this;
    }

    /**
     * Replaces the whole map, dropping any values put earlier by withExtra.
     */
    public NotificationInfo withExtras(Map<String, Object> extras) {
        this.extras = extras;
        return this;
    }

    public NotificationInfo withGroup(String group) {
        this.group = group;
        return this;
    }

    public NotificationInfo withLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    /**
     * The boxed parameters let a null clear a field back to unset.
     */
    public NotificationInfo withLights(Integer colorArgb, Integer onMs, Integer offMs) {
        this.lightColorArgb = colorArgb;
        this.lightOnMs = onMs;
        this.lightOffMs = offMs;
        return this;
    }

    public NotificationInfo withPriority(int priority) {
        // Clamps the value into PRIORITY_MIN to PRIORITY_MAX, that is -2 to 2; for example, 5
        // becomes 2 and -7 becomes -2.
        this.priority = Math.min(Notification.PRIORITY_MAX, Math.max(Notification.PRIORITY_MIN, priority));
        return this;
    }

    public NotificationInfo withVisibility(int visibility) {
        // Clamps the value between VISIBILITY_SECRET (-1) and VISIBILITY_PUBLIC (1).
        this.visibility = Math.min(Notification.VISIBILITY_PUBLIC, Math.max(Notification.VISIBILITY_SECRET, visibility));
        return this;
    }

    public NotificationInfo withRandomTexts(String[] texts) {
        this.randomTexts = texts;
        return this;
    }

    public NotificationInfo withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    public NotificationInfo withSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    /**
     * Stores the class name, which open later loads with Class.forName, and turns targetMain off
     * so that this name is used.
     */
    public NotificationInfo withTargetActivity(Class<? extends Activity> targetActivity) {
        this.targetActivity = targetActivity.getName();
        this.targetMain = false;
        return this;
    }

    /**
     * Setting this to true afterwards makes the receiver ignore targetActivity.
     */
    public NotificationInfo withTargetMain(boolean targetMain) {
        this.targetMain = targetMain;
        return this;
    }

    public NotificationInfo withText(String text) {
        this.text = text;
        return this;
    }

    public NotificationInfo withTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public NotificationInfo withTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationInfo withVibration(long... vibrationPattern) {
        this.vibrationPattern = vibrationPattern;
        return this;
    }

    public NotificationInfo withWakeUp(boolean wakeUp) {
        this.wakeUp = wakeUp;
        return this;
    }
}
