package unnamed;

import android.app.Notification;

/** Notification.Builder calls from API 29. */
public final class ru {
    private ru() {
    }

    public static Notification.Builder a(Notification.Builder builder, boolean allowed) {
        return builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static Notification.Builder b(Notification.Builder builder, Notification.BubbleMetadata data) {
        return builder.setBubbleMetadata(data);
    }
}
