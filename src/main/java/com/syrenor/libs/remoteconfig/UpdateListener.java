package com.syrenor.libs.remoteconfig;

/**
 * Told about each config update of a {@link RemoteConfig}, on the main thread.
 */
public interface UpdateListener {
    void onUpdateStarted();

    /** A new payload was downloaded and stored. */
    void onUpdateFinished();

    void onUpdateFailed();

    /** The downloaded payload equals the stored one. */
    void onUpdateUnnecessary();
}
