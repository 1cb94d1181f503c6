/*
 * Wraps Notification.Builder calls added in API 26, each returning the builder for chaining;
 * createBuilder makes a builder bound to a notification channel.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

/** Notification.Builder calls from API 26. */
public final class NotificationApi26Compat {
    private NotificationApi26Compat() {
    }

    /**
     * From API 26 a notification is shown only when it names a channel, so this ID must be that of
     * a channel the app has created.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Notification.Builder setBadgeIconType(Notification.Builder builder, int icon) {
        return builder.setBadgeIconType(icon);
    }

    public static Notification.Builder setGroupAlertBehavior(Notification.Builder builder,
            int groupAlertBehavior) {
        return builder.setGroupAlertBehavior(groupAlertBehavior);
    }

    public static Notification.Builder setSettingsText(Notification.Builder builder,
            CharSequence text) {
        return builder.setSettingsText(text);
    }

    public static Notification.Builder setShortcutId(Notification.Builder builder,
            String shortcutId) {
        return builder.setShortcutId(shortcutId);
    }

    public static Notification.Builder setTimeoutAfter(Notification.Builder builder,
            long durationMs) {
        // The notification is cancelled after durationMs milliseconds if it is still showing.
        return builder.setTimeoutAfter(durationMs);
    }
}
