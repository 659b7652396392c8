package com.syrenor.libs.remoteconfig;

/**
 * Somewhere a config payload can be retrieved from.
 */
public interface RemoteConfigSource {

    void retrieve(Listener listener);

    interface Listener {
        void onSuccess(String payload);

        void onError(Exception e);
    }
}
