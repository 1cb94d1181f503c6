/*
 * Passes each call straight to the Context method of the same name, with its arguments unchanged;
 * both methods exist on Context only from API 26.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/** Calls that exist from API 26. */
public final class Api26Compat {
    private Api26Compat() {
    }

    public static void startForegroundService(Context context, Intent service) {
        context.startForegroundService(service);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter, String permission, Handler scheduler, int flags) {
        context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
