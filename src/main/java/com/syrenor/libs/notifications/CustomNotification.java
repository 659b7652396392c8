/*
 * Describes a notification drawn from remote view layouts: a package name, a layout id, an
 * optional expanded layout id and a list of properties kept in the order they were added. Callers
 * check hasRequiredElements before relying on it, and that check passes only with a non-empty
 * package name and a non-zero layout id.
 */
package com.syrenor.libs.notifications;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomNotification {

    private String packageName;
    private int remoteViewId;
    private int bigRemoteViewId;

    private List<NotificationProperty> properties;

    /**
     * Leaves bigRemoteViewId at 0, the int default, so 0 reads as no expanded layout.
     */
    public CustomNotification(String packageName, int remoteViewId) {
        this.properties = new ArrayList<>();
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
    }


    public CustomNotification(String packageName, int remoteViewId, int bigRemoteViewId) {
        this.properties = new ArrayList<>();
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
        this.bigRemoteViewId = bigRemoteViewId;
    }

    /**
     * Returns this so calls can be chained; the list keeps duplicates and insertion order.
     */
    public CustomNotification addProperty(NotificationProperty property) {
        properties.add(property);
        return this;
    }

    public int getBigRemoteViewId() {
        return bigRemoteViewId;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<NotificationProperty> getProperties() {
        return properties;
    }

    public int getRemoteViewId() {
        return remoteViewId;
    }

    /**
     * A layout id of 0 counts as missing, as does a null or empty package name.
     */
    public boolean hasRequiredElements() {
        return !TextUtils.isEmpty(packageName) && remoteViewId != 0;
    }
}
