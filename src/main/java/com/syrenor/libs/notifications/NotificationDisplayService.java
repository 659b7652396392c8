/*
 * Builds and posts one notification from the NotificationInfo JSON that NotificationBroadcastReceiver
 * hands on. It runs as androidx.core's JobIntentService, so onHandleWork (and the download of URL
 * images) runs off the main thread. Tapping the notification and swiping it away both broadcast
 * back to NotificationBroadcastReceiver (OPEN_ACTION / DISMISS_ACTION) with the same JSON.
 */
package com.syrenor.libs.notifications;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syrenor.libs.core.Logger;

import java.io.InputStream;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Displays notifications handed over by {@link NotificationBroadcastReceiver}.
 */
public class NotificationDisplayService extends JobIntentService {

    private static final int JOB_ID = 0x4e6f7469;
    private static final String DEFAULT_CHANNEL_ID = "default";
    private static final long WAKE_UP_MS = 3000;

    /**
     * Queues the intent (carrying the NotificationInfo JSON under NotificationInfo.TAG) for display.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationDisplayService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final NotificationInfo info = NotificationInfo.fromIntent(intent, this);
        if (info == null) {
            Logger.warn(this, "Null Notification info");
            return;
        }
        final String json = intent.getStringExtra(NotificationInfo.TAG);
        final String channelId = TextUtils.isEmpty(info.getChannelID()) ? DEFAULT_CHANNEL_ID : info.getChannelID();
        createChannel(channelId, info);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(info.getSmallIcon())
                .setContentTitle(info.getTitle())
                .setContentText(info.getText())
                .setTicker(info.getTicker())
                .setPriority(info.getPriority())
                .setVisibility(info.getVisibility())
                .setGroup(info.getGroup())
                .setAutoCancel(info.isAutoCancel())
                .setContentIntent(receiverIntent(NotificationBroadcastReceiver.OPEN_ACTION, info, json))
                .setDeleteIntent(receiverIntent(NotificationBroadcastReceiver.DISMISS_ACTION, info, json));

        if (info.getLargeIcon() != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), info.getLargeIcon()));
        }
        if (info.getColorArgb() != null) {
            builder.setColor(info.getColorArgb());
        }
        if (info.isSoundEnabled()) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        if (info.getVibrationPattern() != null) {
            builder.setVibrate(info.getVibrationPattern());
        }
        if (info.getLightColorArgb() != 0) {
            builder.setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs());
        }

        // A big picture (resource first, then URL) wins over the expanded text.
        Bitmap bigPicture = null;
        if (info.getBigPicture() != null && info.getBigPicture() != 0) {
            bigPicture = BitmapFactory.decodeResource(getResources(), info.getBigPicture());
        } else if (!TextUtils.isEmpty(info.getBigPictureUrl())) {
            bigPicture = download(info.getBigPictureUrl());
        }
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setBigContentTitle(info.getBigPictureTitle())
                    .setSummaryText(info.getBigPictureText()));
        } else if (!TextUtils.isEmpty(info.getText())) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(info.getText()));
        }

        final CustomNotification custom = info.getCustomNotification();
        if (custom != null) {
            builder.setCustomContentView(remoteViews(custom, custom.getRemoteViewId()));
            if (custom.getBigRemoteViewId() != 0) {
                builder.setCustomBigContentView(remoteViews(custom, custom.getBigRemoteViewId()));
            }
        }

        if (info.shouldWakeUp()) {
            final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "notifications:display").acquire(WAKE_UP_MS);
        }

        Logger.log(this, "Posting notification: %s", info);
        NotificationManagerCompat.from(this).notify(info.getId(), builder.build());
        updateBadge();
    }

    /**
     * Broadcast back to the receiver; the action keeps the open and dismiss intents of one
     * notification apart, the id those of different notifications.
     */
    private PendingIntent receiverIntent(String action, NotificationInfo info, String json) {
        final Intent intent = new Intent(action);
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.TAG, json);
        return PendingIntent.getBroadcast(this, info.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * From Android 8 the system takes vibration, lights and sound from the channel only, so a new
     * channel gets those of the notification that makes it.
     */
    private void createChannel(String channelId, NotificationInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final android.app.NotificationManager manager = getSystemService(android.app.NotificationManager.class);
            if (manager.getNotificationChannel(channelId) == null) {
                final NotificationChannel channel = new NotificationChannel(channelId, channelId,
                        android.app.NotificationManager.IMPORTANCE_DEFAULT);
                channel.setVibrationPattern(info.getVibrationPattern());
                channel.enableLights(info.getLightColorArgb() != 0);
                channel.setLightColor(info.getLightColorArgb());
                if (!info.isSoundEnabled()) {
                    channel.setSound(null, null);
                }
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Applies the properties to a RemoteViews. The data went through Gson, so numbers arrive as
     * Double and are read as Number.
     */
    private RemoteViews remoteViews(CustomNotification custom, int layoutId) {
        final RemoteViews views = new RemoteViews(custom.getPackageName(), layoutId);
        for (NotificationProperty property : custom.getProperties()) {
            final int viewId = property.getViewId();
            switch (property.getType()) {
                case IMAGE_VIEW_RESOURCE:
                    views.setImageViewResource(viewId, property.<Number>getData().intValue());
                    break;
                case IMAGE_VIEW_URL:
                    final Bitmap bitmap = download(property.<String>getData());
                    if (bitmap != null) {
                        views.setImageViewBitmap(viewId, bitmap);
                    }
                    break;
                case SET_TEXT:
                    views.setTextViewText(viewId, property.<String>getData());
                    break;
                case SET_TEXT_COLOR:
                    views.setTextColor(viewId, property.<Number>getData().intValue());
                    break;
                case SET_TEXT_SIZE:
                    views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, property.<Number>getData().floatValue());
                    break;
            }
        }
        return views;
    }

    /**
     * Loads an image; null when it can't be had, and the notification goes out without it.
     */
    private Bitmap download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.warn(this, "Couldn't load image %s: %s", url, e);
            return null;
        }
    }

    /**
     * The badge shows how many of the app's notifications are on screen.
     */
    private void updateBadge() {
        int count = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            count = getSystemService(android.app.NotificationManager.class).getActiveNotifications().length;
        }
        ShortcutBadger.applyCount(this, count);
    }
}
