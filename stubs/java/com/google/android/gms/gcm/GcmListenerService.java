/*
 * Stand-in for play-services-gcm's GcmListenerService (not served on Maven Central): a Service
 * that is started with an incoming message as its intent (the sender under "from", the payload as
 * the other extras) and hands it to onMessageReceived off the main thread, as GCM does.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Extra that names the sender of the message. */
    public static final String EXTRA_FROM = "from";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Bundle data = intent == null || intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        final String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
