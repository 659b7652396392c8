/*
 * Builds the analytics events recorded when a notification is shown, opened or dismissed. Each
 * factory first copies the notification's analytics data into params, then writes the fixed keys
 * Id, Message, When and Remote. Those four keys therefore overwrite analytics entries with the
 * same names. Only the event name differs between the three factories. The receiver stores the
 * result as a pending event in NotificationState.
 */
package com.syrenor.libs.notifications;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class NotificationEvent {

    private String name;
    private Map<String, String> params = new HashMap<>();

    /**
     * Created on the first call to getWhen and reused by every later call.
     */
    static SimpleDateFormat dateFormat;

    /**
     * Does nothing when the notification has no analytics data map.
     */
    private static void addAnalyticsDataToEvent(NotificationEvent event, NotificationInfo info) {
        if (info.hasAnalyticsData()) {
            for (Map.Entry<String, String> entry : info.getAnalyticsData().entrySet()) {
                event.params.put(entry.getKey(), entry.getValue());
            }
        }
    }

    static NotificationEvent forDismissEvent(NotificationInfo notificationInfo) {
        NotificationEvent event = new NotificationEvent();

        event.name = "NotificationDismissed";
        addAnalyticsDataToEvent(event, notificationInfo);
        event.params.put("Id", notificationInfo.getCode());
        // Built by plain string concatenation: title "Hi" and text "Come back" give "Hi - Come
        // back", and a null part appears as "null".
        event.params.put("Message", notificationInfo.getTitle() + " - " + notificationInfo.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(notificationInfo.isRemote()));

        return event;
    }

    static NotificationEvent forDisplayEvent(NotificationInfo notificationInfo) {
        NotificationEvent event = new NotificationEvent();

        event.name = "NotificationReceived";
        addAnalyticsDataToEvent(event, notificationInfo);
        event.params.put("Id", notificationInfo.getCode());
        event.params.put("Message", notificationInfo.getTitle() + " - " + notificationInfo.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(notificationInfo.isRemote()));

        return event;
    }

    static NotificationEvent forOpenEvent(NotificationInfo notificationInfo) {
        NotificationEvent event = new NotificationEvent();

        event.name = "NotificationAccepted";
        addAnalyticsDataToEvent(event, notificationInfo);
        event.params.put("Id", notificationInfo.getCode());
        event.params.put("Message", notificationInfo.getTitle() + " - " + notificationInfo.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(notificationInfo.isRemote()));

        return event;
    }

    /**
     * Formats the current time with the yyyy-MM-dd HH:mm:ss pattern in GMT and the US locale, so
     * the result does not depend on the device's time zone or language.
     */
    private static String getWhen() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return dateFormat.format(new Date());
    }

    String getName() {
        return name;
    }

    Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "NotificationEvent[" +
                "name='" + name + ", " +
                "params=" + params +
                ']';
    }
}
