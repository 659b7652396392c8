/*
 * Holds one change to apply to a view in a notification layout: the kind of change, the id of the
 * view it targets, and its value boxed as an Object. Only the static factories create instances,
 * so each kind is paired with a fixed value class: Integer for resource ids and colors, String for
 * URLs and text, Float for sizes.
 */
package com.syrenor.libs.notifications;

public class NotificationProperty {

    private PropertyType type;
    private int          viewId;
    private Object       data;

    private NotificationProperty(PropertyType type, int viewId, Object data) {
        this.type = type;
        this.viewId = viewId;
        this.data = data;
    }

    public static NotificationProperty imageViewResource(int viewId, int resId) {
        return new NotificationProperty(PropertyType.IMAGE_VIEW_RESOURCE, viewId, resId);
    }

    public static NotificationProperty imageViewUrl(int viewId, String url) {
        return new NotificationProperty(PropertyType.IMAGE_VIEW_URL, viewId, url);
    }

    public static NotificationProperty text(int viewId, String text) {
        return new NotificationProperty(PropertyType.SET_TEXT, viewId, text);
    }

    public static NotificationProperty textColor(int viewId, int color) {
        return new NotificationProperty(PropertyType.SET_TEXT_COLOR, viewId, color);
    }

    public static NotificationProperty textSize(int viewId, float size) {
        return new NotificationProperty(PropertyType.SET_TEXT_SIZE, viewId, size);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        // The cast is unchecked because T is inferred from the caller's target type. Asking for a
        // class other than the one the factory boxed fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) data;
    }

    public PropertyType getType() {
        return type;
    }

    public int getViewId() {
        return viewId;
    }
}
