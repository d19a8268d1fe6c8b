/*
 * Holds one in-app notification as four strings filled through setters: a title and message to
 * show, and a type and value that together decide where a tap leads. Nothing here checks or parses
 * them, so each field stays null until its setter runs.
 */
package app.core.model;

/**
 * An in-app notification; type and value say where a tap leads.
 */
public class NotificationItem {

    private String notificationTitle;
    private String notificationMessage;
    /**
     * Free text; this class enforces no fixed set of allowed types.
     */
    private String notificationType;
    private String notificationValue;

    public NotificationItem() {
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationValue() {
        return notificationValue;
    }

    public void setNotificationValue(String notificationValue) {
        this.notificationValue = notificationValue;
    }
}
