/*
 * Stand-in for play-services-gcm's GcmTaskService (not served on Maven Central): the Service in
 * which GcmNetworkManager runs scheduled tasks; onRunTask is called off the main thread and answers
 * one of GcmNetworkManager's RESULT_ codes.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    /** The network manager attaches the app's context before it runs a task, as binding does. */
    final void attach(Context context) {
        attachBaseContext(context);
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
