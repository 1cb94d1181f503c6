package unnamed;

import android.app.Activity;
import android.content.Context;

public final class CompatUtils {
    private CompatUtils() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Below API 26 a receiver can't be registered as not exported, so it asks its senders for
     * this signature permission of the app instead.
     */
    public static String receiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
