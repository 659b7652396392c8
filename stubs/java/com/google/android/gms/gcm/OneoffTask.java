/*
 * Stand-in for play-services-gcm's OneoffTask (not served on Maven Central): a task run once,
 * within an execution window given in seconds from scheduling.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    final long windowStartSeconds;
    final long windowEndSeconds;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.requiredNetwork, builder.updateCurrent);
        this.windowStartSeconds = builder.windowStart;
        this.windowEndSeconds = builder.windowEnd;
    }

    /**
     * Only these setters exist here, while the play-services builder also offers setPersisted,
     * setRequiresCharging and setExtras.
     */
    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private boolean updateCurrent;
        private long windowStart;
        private long windowEnd;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStart = windowStartSeconds;
            this.windowEnd = windowEndSeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public OneoffTask build() {
            if (service == null || tag == null || windowEnd < windowStart) {
                throw new IllegalArgumentException("A task needs a service, a tag and a valid execution window");
            }
            return new OneoffTask(this);
        }
    }
}
