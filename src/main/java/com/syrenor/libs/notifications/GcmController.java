/*
 * Registers the device for push messages in two steps: first a token from Google's instance ID
 * service, then that token on the app's own push server. requestRegistration checks Play Services
 * availability and the required config and user fields. It then schedules a one-off background
 * task for whichever step is still missing. GcmNetworkManagerService runs the task by its tag and
 * calls registerOnGoogle or registerOnApollo. A successful Google step schedules the server step
 * itself, and progress is stored in a NotificationState loaded once when the singleton is built.
 */
package com.syrenor.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.syrenor.libs.core.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.iid.InstanceID;

import java.util.List;

class GcmController {

    final static String TAG_REG_GOOGLE = "GCM:registerOnGoogle";
    final static String TAG_REG_Apollo = "GCM:registerOnApollo";

    /**
     * Holds the singleton created lazily by getInstance, which is synchronized so concurrent
     * callers share one object.
     */
    static GcmController instance;

    private final Context context;
    private final InstanceID instanceID;
    private final NotificationState state;

    private GcmController(Context context) {
        // Keeping the application context avoids holding on to a short-lived component passed in
        // by the caller.
        this.context = context.getApplicationContext();
        this.instanceID = InstanceID.getInstance(context);
        this.state = NotificationState.load(context);
    }

    static synchronized GcmController getInstance(Context context) {
        if (instance == null) {
            instance = new GcmController(context);
        }
        return instance;
    }

    void requestRegistration() {
        NotificationConfig config = state.getConfig();
        // Any result other than success means Play Services can't be used.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable");
            return;
        }
        if (TextUtils.isEmpty(config.getGcmProjectNumber())) {
            Logger.warn(this, "Cannot activate push messages: no project number specified");
            return;
        }
        if (TextUtils.isEmpty(state.getUserId())) {
            Logger.warn(this, "Cannot activate push messages: no user ID specified");
            return;
        }
        if (TextUtils.isEmpty(config.getGcmAppName())) {
            Logger.warn(this, "Cannot activate push messages: no app name specified");
            return;
        }
        if (state.isRegistered()) {
            Logger.warn(this, "No need to register");
            return;
        }
        // Only one step is scheduled per call: the Google step first, and the server step only
        // once the Google step is recorded; after a fresh token, registerOnGoogle schedules the
        // server step itself.
        if (!state.isRegisteredOnGoogle()) {
            requestRegistrationOnGoogle();
        } else if (!state.isRegisteredOnApollo()) {
            requestRegistrationOnApollo();
        }
    }

    void requestRegistrationRenewal() {
        Logger.log(this, "Renewing registration");
        // The token and the server timestamp are cleared and saved before requestRegistration
        // runs, so its checks read the cleared state rather than the old registration.
        state.setGcmToken(null);
        state.setRegisteredOnApollo(0L);
        state.save();
        requestRegistration();
    }

    private void requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google");
        GcmNetworkManager netMan = GcmNetworkManager.getInstance(context);
        // Cancelling every task for the service first leaves this one registration task pending,
        // so an earlier Google or server task cannot run after it.
        netMan.cancelAllTasks(GcmNetworkManagerService.class);
        netMan.schedule(new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED) // wait for internet
                .setExecutionWindow(0, 3) // first try: now, next try: whenever connection's available but no later than 3s later
                .setTag(TAG_REG_GOOGLE)
                .build()
        );
    }

    private void requestRegistrationOnApollo() {
        Logger.log(this, "Scheduling registration on Orbit");
        GcmNetworkManager netMan = GcmNetworkManager.getInstance(context);
        // Same cancel-then-schedule pattern; setUpdateCurrent also replaces a pending task
        // carrying the same tag.
        netMan.cancelAllTasks(GcmNetworkManagerService.class);
        netMan.schedule(new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED) // wait for internet
                .setExecutionWindow(0, 3) // first try: now, next try: whenever connection's available but no later than 3s later
                .setTag(TAG_REG_Apollo)
                .setUpdateCurrent(true)
                .build()
        );
    }

    /**
     * Blocking call made from the task service. It returns false on any failure so the service
     * asks for a reschedule; on success it saves the token and chains the server step.
     */
    boolean registerOnGoogle() {
        Logger.log(this, "Registering on Google");
        String projectNumber;
        String token;
        try {
            projectNumber = state.getConfig().getGcmProjectNumber();
            token = instanceID.getToken(projectNumber, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            state.setGcmToken(token);
            state.save();
        } catch (Exception e) {
            Logger.warn(this, "Couldn't register on GCM server", e);
            return false;
        }
        Logger.log(this, "Successfully registered on GCM server");
        requestRegistrationOnApollo();
        return true;
    }

    /**
     * Sends the stored token, user ID, opt-outs and app name synchronously. A successful post is
     * recorded as the current time in milliseconds, and false makes the service reschedule.
     */
    boolean registerOnApollo() {
        Logger.log(this, "Registering on Orbit");
        String token = state.getGcmToken();
        String userId = state.getUserId();
        List<String> optOuts = state.getOptOuts();
        String gcmAppName = state.getConfig().getGcmAppName();
        boolean debug = state.isDebug();
        boolean success = NotificationApi.registerTokenSync(token, userId, optOuts, gcmAppName, context, debug);
        if (success) {
            Logger.log(this, "Successfully registered on Orbit server");
            state.setRegisteredOnApollo(System.currentTimeMillis());
            state.save();
            return true;
        } else {
            Logger.warn(this, "Couldn't register on Orbit server");
            return false;
        }
    }
}
