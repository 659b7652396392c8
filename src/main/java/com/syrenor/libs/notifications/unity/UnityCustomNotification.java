/*
 * Turns a JSON description of a notification into a CustomNotification built on one fixed layout.
 * The JSON supplies text, color strings and drawable names. fromJson parses the JSON with Gson and
 * then attaches the Context, which is transient and so never comes from the JSON.
 * getCustomNotification reads the package and resources through that Context, so it needs an
 * instance from fromJson with a non-null Context.
 */
package com.syrenor.libs.notifications.unity;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.syrenor.libs.notifications.CustomNotification;
import com.syrenor.libs.notifications.NotificationProperty;
import com.google.gson.Gson;

import java.io.Serializable;

public class UnityCustomNotification implements Serializable {
    private transient Context        context;
    private String                   tag;
    private int                      delayInSeconds;
    private String                   title;
    private String                   description;
    /**
     * Both color fields are parsed by Color.parseColor, so they take forms such as "#RRGGBB" or
     * "#AARRGGBB", for example "#FF0000".
     */
    private String                   titleColor;
    private String                   descriptionColor;
    private String                   backgroundImage;
    private String                   backgroundIcon;
    private String                   notificationIcon;
    private static final Gson GSON = new Gson();

    public static UnityCustomNotification fromJson(String json, Context context) {
        // A null or empty json yields null without calling Gson, and the null check below then
        // skips attaching the Context.
        UnityCustomNotification notification =
                TextUtils.isEmpty(json) ? null :
                        GSON.fromJson(json, UnityCustomNotification.class);
        if (notification != null) {
            notification.context = context;
        }
        return notification;
    }

    private void setResource(String drawableName, CustomNotification customNotification,
                             int viewId) {
        // Looks up a drawable by name in this app's package. A missing name, and unknown names, for
        // which getIdentifier returns 0, skip that image property and the view keeps its layout
        // default.
        int resId = drawableName == null ? 0 : context.getResources()
                .getIdentifier(drawableName, "drawable", context.getPackageName());
        if (resId != 0) {
            customNotification.addProperty(NotificationProperty.imageViewResource(viewId, resId));
        }
    }

    public CustomNotification getCustomNotification() {
        // Text and colors are set before the images. A color string that Color.parseColor does not
        // accept throws IllegalArgumentException here, and no notification is returned.
        CustomNotification customNotification = new CustomNotification(context.getPackageName(), R.layout.custom_notification_base)
                .addProperty(NotificationProperty.text(R.id.notification_title, title))
                .addProperty(NotificationProperty.textColor(R.id.notification_title, Color.parseColor(titleColor)))
                .addProperty(NotificationProperty.text(R.id.notification_description, description))
                .addProperty(NotificationProperty.textColor(R.id.notification_description, Color.parseColor(descriptionColor)));

        // Each image is looked up on its own, so one missing drawable does not stop the other two
        // from being set.
        setResource(backgroundImage, customNotification, R.id.notification_background);
        setResource(backgroundIcon, customNotification, R.id.background_icon);
        setResource(notificationIcon, customNotification, R.id.notification_icon);

        return customNotification;
    }

    /**
     * Taken straight from the JSON. A missing field leaves the int default of 0.
     */
    public int getDelayInSeconds() {
        return delayInSeconds;
    }

    public String getTag() {
        return tag;
    }
}
