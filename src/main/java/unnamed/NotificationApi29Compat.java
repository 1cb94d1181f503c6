/*
 * Wraps two Notification.Builder setters added in API 29, one for whether the system may add
 * contextual actions and one for bubble metadata; both return the same builder.
 */
package unnamed;

import android.app.Notification;

/** Notification.Builder calls from API 29. */
public final class NotificationApi29Compat {
    private NotificationApi29Compat() {
    }

    public static Notification.Builder setAllowSystemGeneratedContextualActions(
            Notification.Builder builder, boolean allowed) {
        return builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static Notification.Builder setBubbleMetadata(Notification.Builder builder,
            Notification.BubbleMetadata data) {
        return builder.setBubbleMetadata(data);
    }
}
