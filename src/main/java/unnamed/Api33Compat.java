package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/** Calls made from API 33, where the receiver flags take effect. */
public final class Api33Compat {
    private Api33Compat() {
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter, String permission, Handler scheduler, int flags) {
        context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
