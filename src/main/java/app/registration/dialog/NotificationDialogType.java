package app.registration.dialog;

/**
 * How a push message is shown when its notification is opened. none: no dialog, the app itself
 * shows the message.
 */
public enum NotificationDialogType {
    none
}
