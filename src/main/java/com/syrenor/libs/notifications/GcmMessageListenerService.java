/*
 * Turns an incoming push message into a local notification. It skips the message when the stored
 * config disables remote notifications, then picks a title and text from the payload. It builds a
 * NotificationInfo that targets the main screen and hands it as JSON to
 * NotificationBroadcastReceiver through an explicit broadcast.
 */
package com.syrenor.libs.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.syrenor.libs.core.Logger;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            Logger.log(this, "GCM message received; from=%s, data=%s", from, data);
            NotificationState state = NotificationState.load(this);
            NotificationConfig config = state.getConfig();
            if (config != null && !config.shouldShowRemoteNotifications()) {
                Logger.warn(this, "Won't show remote notification: feature disabled");
                return;
            }
            String title;
            String content;
            // Flat payloads take subtitle, then body, then the title itself as the text:
            // {title:"Sale", body:"Half price"} shows "Sale" and "Half price", while {title:"Hi"}
            // shows "Hi" twice. Payloads with a nested notification bundle use its title and body;
            // anything else yields a null title and text.
            if (data.containsKey("title")) {
                title = data.getString("title");
                if (data.containsKey("subtitle")) {
                    content = data.getString("subtitle");
                } else if (data.containsKey("body")) {
                    content = data.getString("body");
                } else {
                    content = title;
                }
            } else if (data.containsKey("notification")) {
                title = data.getBundle("notification").getString("title");
                content = data.getBundle("notification").getString("body");
            } else {
                title = null;
                content = null;
            }
            NotificationInfo info = new NotificationInfo()
                    .withSmallIcon(config.getDefaultIcon())
                    .withTitle(title)
                    .withText(content)
                    .withRemote(true)
                    .withTargetMain(true);
            info.prepareForDisplay(state);
            Intent intent = new Intent("com.syrenor.libs.notifications.action.DISPLAY");
            // Setting the class makes the broadcast explicit, so it is delivered only to that
            // receiver.
            intent.setClass(this, NotificationBroadcastReceiver.class);
            intent.putExtra("com.syrenor.libs.notifications.extra.notification_info", info.toJson(this));
            sendBroadcast(intent);
        } catch (Exception e) {
            // Any exception drops the message, such as a missing config (no manager built yet).
            Logger.warn(this, e);
            return;
        }
    }
}
