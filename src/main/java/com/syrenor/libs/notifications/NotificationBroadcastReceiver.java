/*
 * Receives the three notification actions, rebuilds the NotificationInfo from the intent's extras
 * and dispatches on the action string. Each handler loads NotificationState, appends a pending
 * event built by NotificationEvent and saves the state. Display also drops the matching schedule
 * and hands the original JSON extra to NotificationDisplayService. Open starts an activity in this
 * app's package with the notification attached. Intents without parsable info, or with an unknown
 * action, are only logged.
 */
package com.syrenor.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.syrenor.libs.core.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * onReceive matches these exact strings, so senders must use the same values.
     */
    static final String DISPLAY_ACTION = "com.syrenor.libs.notifications.action.DISPLAY";
    static final String OPEN_ACTION = "com.syrenor.libs.notifications.action.OPEN";
    static final String DISMISS_ACTION = "com.syrenor.libs.notifications.action.DISMISS";

    /**
     * Resource type a small icon must have for display to go ahead.
     */
    static final String DRAWABLE_RESOURCE_TYPE = "drawable";

    private void dismiss(Context context, NotificationInfo notificationInfo) {
        Logger.log(this, "Notification dismissed: %s", notificationInfo);

        NotificationState state = NotificationState.load(context);
        state.addPendingEvent(NotificationEvent.forDismissEvent(notificationInfo)).save();
    }

    private void display(Context context, NotificationInfo notificationInfo, Intent intent) {
        Logger.log(this, "Notification displayed: %s", notificationInfo);

        // Checked before the state is touched, but the result only gates the display step; the
        // schedule removal and the event are saved either way.
        boolean correctIcon = validateIcon(context, notificationInfo);

        NotificationState state = NotificationState.load(context);
        state.removeSchedule(notificationInfo).addPendingEvent(NotificationEvent.forDisplayEvent(notificationInfo)).save();

        if (correctIcon) {
            Intent displayIntent = new Intent(context, NotificationDisplayService.class);
            // Forwards the original JSON string from the incoming intent rather than serializing
            // notificationInfo again.
            displayIntent.putExtra(NotificationInfo.TAG, intent.getStringExtra(NotificationInfo.TAG));
            NotificationDisplayService.enqueueWork(context, displayIntent);
        }
    }

    private void open(Context context, NotificationInfo notificationInfo) {
        Logger.log(this, "Notification opened: %s", notificationInfo);

        NotificationState state = NotificationState.load(context);
        state.addPendingEvent(NotificationEvent.forOpenEvent(notificationInfo)).save();

        // When targetMain is set, NotificationActivity is used and targetActivity is ignored.
        // Otherwise a null or empty targetActivity ends here, after the open event has already
        // been saved.
        String className = notificationInfo.isTargetMain() ? NotificationActivity.class.getName() : notificationInfo.getTargetActivity();

        if (TextUtils.isEmpty(className)) {
            Logger.warn(this, "No target defined");
            return;
        }

        Intent openIntent;

        try {
            // If the class name cannot be loaded, the catch below returns without starting
            // anything.
            Class<?> cls = Class.forName(className);
            openIntent = new Intent(context, cls);
        } catch (Exception e) {
            Logger.warn(this, "Unable to find target activity: " + className, e);
            return;
        }

        // NEW_TASK is required when starting an activity from a non-activity context such as a
        // receiver. CLEAR_TOP closes any activities above an existing instance of the target in
        // its task.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Limits intent resolution to this app's own package.
        openIntent.setPackage(context.getPackageName());
        // toJson records each icon as name, type and package, so the receiving side can resolve
        // the ids again through fromJson.
        openIntent.putExtra(NotificationInfo.TAG, notificationInfo.toJson(context));

        try {
            context.startActivity(openIntent);
        } catch (Exception e) {
            Logger.warn(this, "No suitable activity to open", e);
        }
    }

    private boolean validateIcon(Context context, NotificationInfo notificationInfo) {
        Resources resources = context.getResources();

        try {
            // The returned name is discarded; this call is here only because it throws for an id
            // that does not exist, such as 0, which sends control to the catch.
            resources.getResourceName(notificationInfo.getSmallIcon());
            String resourceTypeName = resources.getResourceTypeName(notificationInfo.getSmallIcon());
            // An icon stored under mipmap, for example, yields "mipmap", so this returns false and
            // the notification is not shown.
            return DRAWABLE_RESOURCE_TYPE.equals(resourceTypeName);
        } catch (Exception e) {
            Logger.warn(this, e.getMessage());
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns null when the intent, its extras or the TAG extra is missing or empty.
        NotificationInfo notificationInfo = NotificationInfo.fromIntent(intent, context);

        if (notificationInfo != null) {
            switch (intent.getAction()) {
                case DISPLAY_ACTION:
                    display(context, notificationInfo, intent);
                    break;

                case OPEN_ACTION:
                    open(context, notificationInfo);
                    break;


                case DISMISS_ACTION:
                    dismiss(context, notificationInfo);
                    break;

                default:
                    Logger.warn(this, "Unknown action: %s", intent.getAction());
                    break;
            }
        } else {
            Logger.warn(this, "Null Notification info");
        }
    }
}
