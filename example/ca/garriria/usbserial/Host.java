// The example: does the Tauri host's part for UsbSerialPlugin under Robolectric, the Android host.
// It runs the script named by -Dscript, one line at a time (README, "Start").
package ca.garriria.usbserial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.PowerManager;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialDevice.Connection.class, SerialDevice.Manager.class})
public class Host {
    // This is built when Host is, so the activity is already created, started and resumed before
    // the plugin is given it. The plugin and the activity live as long as this Host.
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final UsbSerialPlugin plugin = new UsbSerialPlugin(activity);
    // Device k of the script is at index k - 1. step appends each new device and numbers it by its
    // position, and nothing removes one.
    final List<SerialDevice> devices = new ArrayList<>();
    // This is null until system() sees a started service, and null again after it sees a stop.
    ServiceController<SerialService> service;
    // This is how call answers the coming permission prompts. step sets it from "answer", and any
    // word but "yes" refuses.
    private boolean allow = true;

    /** The app's activity is its launcher, as in a Tauri app. */
    public Host() throws Exception {
        // Registers the activity under MAIN and LAUNCHER with the shadow package manager, so a
        // query for the package's launcher activity resolves to it.
        ComponentName main = new ComponentName(activity, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void run() throws Exception {
        // Paths.get throws NullPointerException when the script property is unset. Blank lines
        // print nothing. Every other line prints its step result, then what each device received
        // during that step.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank()) continue;
            System.out.println(step(line));
            for (int i = 0; i < devices.size(); i++) {
                String got = devices.get(i).got();
                if (!got.isEmpty()) System.out.println("device " + (i + 1) + " got: " + got);
            }
        }
    }

    String step(String line) throws Exception {
        // The line is split into at most three words, so a send's text and a command's JSON keep
        // their spaces.
        String[] word = line.trim().split(" ", 3);
        switch (word[0]) {
            case "device":
                String[] ids = word[1].split(":");
                String rest = word.length > 2 ? word[2] : "";
                // For example, "device 0403:6010 2 ask" gives vendor 0x0403, product 0x6010, two
                // ports and no permission. "device 0403:6001" gives one port with permission.
                devices.add(new SerialDevice(devices.size() + 1, Integer.parseInt(ids[0], 16),
                        Integer.parseInt(ids[1], 16),
                        rest.matches("\\d+.*") ? Integer.parseInt(rest.split(" ")[0]) : 1,
                        !rest.endsWith("ask")));
                return "device " + devices.size() + " plugged in";
            case "answer":
                allow = word[1].equals("yes");
                return "prompts answered " + word[1];
            case "send":
                // Device numbers in the script start at 1, and a number past the end of the list
                // throws IndexOutOfBoundsException.
                devices.get(Integer.parseInt(word[1]) - 1).send(word[2]);
                return "device " + word[1] + " sent: " + word[2];
            default:
                // Any other first word is a command name; the rest of the line is its JSON, and no
                // JSON becomes an empty object. keepAlive also reports the service, since system()
                // is what starts or stops it here.
                String json = line.trim().substring(word[0].length()).trim();
                String answer = word[0] + " -> " + call(word[0], json.isEmpty() ? "{}" : json);
                return word[0].equals("keepAlive") ? answer + "\n" + system() : answer;
        }
    }

    /** Calls the command as Tauri does and waits, answering USB prompts, for its answer. */
    String call(String command, String json) throws Exception {
        CompletableFuture<String> answered = new CompletableFuture<>();
        // getMethod sees only public methods that take one Invoke. An unknown name throws
        // NoSuchMethodException, and so does a public method without @Command.
        Method method = UsbSerialPlugin.class.getMethod(command, Invoke.class);
        if (!method.isAnnotationPresent(Command.class)) throw new NoSuchMethodException(command);
        method.invoke(plugin, new Invoke(json, (result, error) -> answered.complete(
                error == null ? "resolved " + result : "rejected " + error)));
        // Waits with no time limit. Each pass runs the main looper's queued work, answers at most
        // one prompt, then sleeps 5 ms so work on other threads can progress.
        while (!answered.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            UsbDevice asked = SerialDevice.ASKED.poll();
            if (asked != null) {
                // The grant happens only when allowed, but the broadcast goes out either way with
                // the answer in "permission", so a refusal is answered too.
                if (allow) ((UsbManager) activity.getSystemService(Context.USB_SERVICE))
                        .grantPermission(asked);
                activity.sendBroadcast(new Intent(activity.getPackageName() + ".USB_PERMISSION")
                        .putExtra("permission", allow));
            }
            Thread.sleep(5);
        }
        return answered.get();
    }

    /** Starts or stops the service that the app asked for, and tells how it stands. */
    String system() {
        ShadowApplication app = shadowOf(activity.getApplication());
        // Only the next started intent is taken. The first one creates the service, and each one
        // delivers a start command with flags 0 and start id 1.
        Intent start = app.getNextStartedService();
        if (start != null) {
            if (service == null) service = Robolectric.buildService(SerialService.class).create();
            service.withIntent(start).startCommand(0, 1);
        }
        // A stop request counts only when a service exists. Clearing the field makes the next
        // start create a new service.
        if (app.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // This is the latest wake lock created in this run. "released" also covers the case where
        // there is no lock at all.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        String wakeLock = lock != null && lock.isHeld() ? "wake lock held" : "wake lock released";
        if (service == null) return "service stopped, " + wakeLock;
        // The title and text come from the last notification the service passed to
        // startForeground.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return "service in the foreground: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", " + wakeLock;
    }
}
