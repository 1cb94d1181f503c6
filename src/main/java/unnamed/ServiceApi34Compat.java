package unnamed;

import android.app.Notification;
import android.app.Service;

/** Service.startForeground with a service type, as called from API 34. */
public final class ServiceApi34Compat {
    private ServiceApi34Compat() {
    }

    public static void startForeground(Service service,
            int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
