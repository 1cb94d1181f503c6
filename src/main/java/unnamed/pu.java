package unnamed;

import android.app.Notification;

/** Notification.Builder calls from API 24. */
public final class pu {
    private pu() {
    }

    public static Notification.Builder e(Notification.Builder builder, CharSequence[] text) {
        return builder.setRemoteInputHistory(text);
    }
}
