/*
 * Wraps the API 24 setter for the remote-input history shown in a notification, and returns the
 * same builder.
 */
package unnamed;

import android.app.Notification;

/** Notification.Builder calls from API 24. */
public final class NotificationApi24Compat {
    private NotificationApi24Compat() {
    }

    public static Notification.Builder setRemoteInputHistory(Notification.Builder builder,
            CharSequence[] text) {
        return builder.setRemoteInputHistory(text);
    }
}
