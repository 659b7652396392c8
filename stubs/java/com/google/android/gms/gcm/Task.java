/*
 * Stand-in for play-services-gcm's Task (not served on Maven Central): a unit of work that
 * GcmNetworkManager runs in the named GcmTaskService, identified by its tag.
 */
package com.google.android.gms.gcm;

public abstract class Task {

    /** Run only while a network connection is up. */
    public static final int NETWORK_STATE_CONNECTED = 0;

    final Class<? extends GcmTaskService> service;
    final String tag;
    final int requiredNetwork;
    final boolean updateCurrent;

    Task(Class<? extends GcmTaskService> service, String tag, int requiredNetwork, boolean updateCurrent) {
        this.service = service;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
        this.updateCurrent = updateCurrent;
    }

    public String getTag() {
        return tag;
    }
}
