package com.syrenor.libs.notifications;

/**
 * What a {@link NotificationProperty} sets on its view; NotificationDisplayService applies each
 * one to the custom RemoteViews.
 */
public enum PropertyType {
    IMAGE_VIEW_RESOURCE,
    IMAGE_VIEW_URL,
    SET_TEXT,
    SET_TEXT_COLOR,
    SET_TEXT_SIZE
}
