package unnamed;

import android.app.Notification;
import android.app.Service;

/** Service.startForeground with a service type, as called from API 29. */
public final class ServiceApi29Compat {
    private ServiceApi29Compat() {
    }

    public static void startForeground(Service service,
            int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
