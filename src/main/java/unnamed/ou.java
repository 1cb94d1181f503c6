package unnamed;

import android.app.Notification;
import android.graphics.drawable.Icon;

/** Notification.Builder calls from API 23. */
public final class ou {
    private ou() {
    }

    public static Notification.Builder b(Notification.Builder builder, Icon icon) {
        return builder.setLargeIcon(icon);
    }
}
