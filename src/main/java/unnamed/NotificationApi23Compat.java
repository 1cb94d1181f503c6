/*
 * Wraps the API 23 Notification.Builder setter that takes the large icon as an Icon, and returns
 * the same builder.
 */
package unnamed;

import android.app.Notification;
import android.graphics.drawable.Icon;

/** Notification.Builder calls from API 23. */
public final class NotificationApi23Compat {
    private NotificationApi23Compat() {
    }

    public static Notification.Builder setLargeIcon(Notification.Builder builder, Icon icon) {
        return builder.setLargeIcon(icon);
    }
}
