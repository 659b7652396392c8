/*
 * Stand-in for play-services-gcm's TaskParams (not served on Maven Central): what
 * GcmNetworkManager hands to GcmTaskService.onRunTask, the tag the task was scheduled with.
 */
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
