/*
 * Runs as a started, unbindable foreground service. Each onStartCommand builds a low-priority
 * ongoing notification from the TITLE and TEXT intent extras, using defaults when they are absent
 * or empty. It then moves the service to the foreground under one fixed notification id and makes
 * sure a partial wake lock is held. The wakeLock field is the only state shared between calls: it
 * is created and acquired on the first start, reused by later starts, and released and cleared in
 * onDestroy.
 */
package ca.garriria.usbserial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.NotificationApi20Compat;
import unnamed.NotificationApi21Compat;
import unnamed.NotificationApi23Compat;
import unnamed.NotificationApi24Compat;
import unnamed.NotificationApi26Compat;
import unnamed.NotificationApi29Compat;
import unnamed.ServiceApi29Compat;
import unnamed.ServiceApi34Compat;
import unnamed.s2;

public final class SerialService extends Service {
    /**
     * Every start passes this same id to startForeground, so a repeated start replaces the one
     * notification instead of posting a second.
     */
    private static final int NOTIFICATION_ID = 4_500;
    /**
     * The same id both registers the channel and builds the notification on API 26+, so the two
     * always match.
     */
    private static final String CHANNEL = "summit-collecting";
    /**
     * TITLE and TEXT are the intent extra keys that onStartCommand reads for the notification's
     * title and body.
     */
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final Companion Companion = new Companion(null);

    /**
     * Stays null until the first onStartCommand, then holds the acquired lock until onDestroy
     * clears it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Returning null refuses binding, so the service only runs as a started service.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        PowerManager.WakeLock w = this.wakeLock;

        // Release only a lock that is still held. The field is cleared either way, so a later
        // start creates and acquires a fresh lock.
        if (w != null && w.isHeld()) {
            w.release();
        }

        this.wakeLock = null;
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a missing extra and an empty string all lead to the fixed default. For
        // example, a TITLE extra of "" becomes null on the next line and is then replaced.
        String title = intent != null ? intent.getStringExtra(TITLE) : null;

        CharSequence titleText = (title != null ? (title.length() > 0 ? title : null) : null);

        if (titleText == null) {
            titleText = "Summit App";
        }

        String text = intent != null ? intent.getStringExtra(TEXT) : null;
        CharSequence contentText = (text != null ? (text.length() > 0 ? text : null) : null);

        if (contentText == null) {
            contentText = "Collecting times from the Summits";
        }

        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);

        // Notification channels exist only from API 26. Creating a channel with an existing id
        // updates its name and description instead of adding another, so this can safely run on
        // every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL, "Collecting times",
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Shown while the Summit App is talking to the Summits");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // This bare Notification is never posted. Its fields that are never set (contentView,
        // vibrate, lights, deleteIntent, sound) feed their default values into the builder calls
        // below.
        Notification notification = new Notification();
        // Tapping the notification opens this app's launch activity. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across starts, and API 31+ requires a
        // mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        notification.when = System.currentTimeMillis();
        notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;

        List<Notification.Action> actions = new ArrayList<>();
        List<Object> persons = new ArrayList<>();
        List<Object> invisibleActions = new ArrayList<>();
        List<String> people = new ArrayList<>();
        notification.icon = R.drawable.ic_stat_summit;
        // Long strings are cut to their first 5120 characters. For example, a 6000-character title
        // keeps indices 0 through 5119.
        if (titleText.length() > 5120) {
            titleText = titleText.subSequence(0, 5120);
        }

        if (contentText.length() > 5120) {
            contentText = contentText.subSequence(0, 5120);
        }

        // FLAG_ONGOING_EVENT is the bit that setOngoing reads below, so the notification is built
        // as ongoing.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        Bundle extras = new Bundle();

        // From API 26 a notification needs a channel id to be shown, so the builder gets CHANNEL
        // there; older versions use the plain constructor.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationApi26Compat.createBuilder(this, CHANNEL)
            : new Notification.Builder(this);

        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel);

        // Only the ongoing bit is set in notification.flags. Auto-cancel, only-alert-once and the
        // full-screen high-priority test all come out false, so tapping the notification does not
        // clear it.
        builder.setContent(notification.contentView)
            .setTicker(notification.tickerText, null)
            .setVibrate(notification.vibrate)
            .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
            .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(notification.defaults)
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setContentInfo(null)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(notification.deleteIntent)
            .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
            .setNumber(0)
            .setProgress(0, 0, false);

        NotificationApi23Compat.setLargeIcon(builder, null);
        builder.setSubText(null)
            .setUsesChronometer(false)
            .setPriority(Notification.PRIORITY_LOW);

        for (Notification.Action action : actions) {
            s2.c();
            return 0;
        }

        builder.setShowWhen(true);
        NotificationApi20Compat.setLocalOnly(builder, false);
        NotificationApi20Compat.setGroup(builder, null);
        NotificationApi20Compat.setSortKey(builder, null);

        NotificationApi20Compat.setGroupSummary(builder, false);

        NotificationApi21Compat.setCategory(builder, null);
        NotificationApi21Compat.setColor(builder, Notification.COLOR_DEFAULT);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its title and
        // text hidden.
        NotificationApi21Compat.setVisibility(builder, Notification.VISIBILITY_PRIVATE);
        NotificationApi21Compat.setPublicVersion(builder, null);
        NotificationApi21Compat.setSound(builder, notification.sound, notification.audioAttributes);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Older platforms only take person URIs, merged ahead of the plain people entries
            List<String> personUris = new ArrayList<>(persons.size());
            for (Object person : persons) {
                s2.c();
                return 0;
            }

            LinkedHashSet<String> merged = new LinkedHashSet<>(personUris.size() + people.size());
            merged.addAll(personUris);
            merged.addAll(people);
            people = new ArrayList<>(merged);
        }

        Iterator<String> peopleIterator;
        for (peopleIterator = people.iterator(); peopleIterator.hasNext();) {
            String person = peopleIterator.next();
            NotificationApi21Compat.addPerson(builder, person);
        }

        Bundle invisibleExt = null;
        if (invisibleActions.size() > 0) {
            invisibleExt = new Bundle();
            Bundle existingExt = invisibleExt.getBundle("android.car.EXTENSIONS");
            Bundle extBuilder;
            if (existingExt != null) {
                extBuilder = existingExt;
            } else {
                extBuilder = new Bundle();
            }

            Bundle extCopy = new Bundle(extBuilder);
            Bundle invisbleActions = new Bundle();

            if (invisibleActions.size() > 0) {
                if (invisibleActions.get(0) == null) {
                    throw null;
                }
                s2.c();
                return 0;
            }

            extBuilder.putBundle("invisible_actions", invisbleActions);
            extCopy.putBundle("invisible_actions", invisbleActions);
            invisibleExt.putBundle("android.car.EXTENSIONS", extBuilder);
            extras.putBundle("android.car.EXTENSIONS", extCopy);
        }

        builder.setExtras(invisibleExt);
        NotificationApi24Compat.setRemoteInputHistory(builder, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationApi26Compat.setBadgeIconType(builder, Notification.BADGE_ICON_NONE);
            NotificationApi26Compat.setSettingsText(builder, null);
            NotificationApi26Compat.setShortcutId(builder, null);
            NotificationApi26Compat.setTimeoutAfter(builder, 0L);
            NotificationApi26Compat.setGroupAlertBehavior(builder, Notification.GROUP_ALERT_ALL);
            // CHANNEL is a non-empty constant, so on API 26+ this branch always runs. It clears
            // sound, defaults, lights and vibration on the notification itself, because the
            // channel controls those on those versions.
            if (!TextUtils.isEmpty(CHANNEL)) {
                builder.setSound(null)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (Object person : persons) {
                s2.c();
                return 0;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationApi29Compat.setAllowSystemGeneratedContextualActions(builder, true);
            NotificationApi29Compat.setBubbleMetadata(builder, null);
        }

        Notification n = builder.build();
        // Typed foreground services start at API 29, so the connected-device type is used from
        // there. Below 29 the value is 0 and the untyped startForeground overload ignores it. On
        // API 34+ the type must be one declared for this service.
        int fgsType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceApi34Compat.startForeground(this, NOTIFICATION_ID, n, fgsType);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceApi29Compat.startForeground(this, NOTIFICATION_ID, n, fgsType);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }

        // acquire WakeLock to keep CPU alive
        PowerManager.WakeLock w = this.wakeLock;
        // Only the first start creates a lock. It is acquired without a timeout and is not
        // reference-counted, so the single release in onDestroy frees it.
        if (w == null) {
            w = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "summit:collecting");
            w.setReferenceCounted(false);
            w.acquire();
            this.wakeLock = w;
        }

        // If the service is killed, don't recreate it automatically.
        return START_NOT_STICKY;
    }

    /**
     * An empty holder whose public constructor only delegates to the private one. The static
     * Companion field is the single instance created in this code.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }
}
