/*
 * Exposes USB serial ports to a Tauri app through commands that list, open, write, read and close
 * ports, plus one that starts or stops a service. The port commands run on a cached thread pool
 * via background, which rejects the invoke with the exception's message when a task throws an
 * Exception. namedPorts enumerates drivers and builds path names. open matches a path, waits for
 * USB permission, then opens and configures the port. It stores the port in ports under a fresh
 * integer id that write, read and close look up. keepAlive runs on the calling thread instead.
 */
package ca.garriria.usbserial;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.Api26Compat;
import unnamed.Api33Compat;
import unnamed.BooleanBox;
import unnamed.CompatUtils;
import unnamed.Errors;
import unnamed.NamedPort;
import unnamed.NoResult;
import unnamed.Producer;

@TauriPlugin
public final class UsbSerialPlugin extends Plugin {

    private final Activity activity;
    private final UsbManager usb;
    /**
     * Open ports keyed by the id returned from open. This is a concurrent map because commands for
     * different ids run on separate pool threads.
     */
    private final ConcurrentHashMap<Integer, UsbSerialPort> ports;
    /**
     * Ids start at 1 and only grow, so a closed id is never handed out again.
     */
    private final AtomicInteger nextId;
    /**
     * Creates threads on demand, so a read blocked on its timeout or a two-minute permission wait
     * does not hold up other commands.
     */
    private final ExecutorService io;

    public UsbSerialPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        this.usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        this.ports = new ConcurrentHashMap<>();
        this.nextId = new AtomicInteger(1);
        this.io = Executors.newCachedThreadPool();
    }

    @Command
    public void list(Invoke invoke) {
        // Resolves with {ports: [{path, manufacturer, product}]}. A name getter that throws gives
        // null instead of failing the whole listing.
        background(invoke, () -> {
            JSArray out = new JSArray();
            for (NamedPort named : namedPorts()) {
                UsbDevice device = named.driver.getDevice();
                JSObject entry = new JSObject();
                entry.put("path", named.path);
                entry.put("manufacturer", safe(device::getManufacturerName));
                entry.put("product", safe(device::getProductName));
                out.put(entry);
            }
            JSObject result = new JSObject();
            result.put("ports", out);
            invoke.resolve(result);
            return NoResult.INSTANCE;
        });
    }

    @Command
    public void open(Invoke invoke) {
        background(invoke, () -> {
            // Whatever is thrown goes to rethrow, which throws it again unchanged rather than
            // wrapping it.
            try {
                OpenArgs args = invoke.parseArgs(OpenArgs.class);
                NamedPort target = null;
                // Paths are recomputed on every open, so a path names whichever device holds it
                // now. With two identical devices listed as usb:0403:6001 and usb:0403:6001@2,
                // unplugging the first makes the second usb:0403:6001.
                for (NamedPort named : namedPorts()) {
                    if (named.path.equals(args.getPath())) { target = named; break; }
                }
                if (target == null) {
                    throw new IOException(
                            "No such file or directory: " + args.getPath() + " isn't plugged in");
                }
                UsbSerialDriver driver = target.driver;
                int portNumber = target.portNumber;
                // Blocks this pool thread for up to two minutes while the user answers the
                // permission dialog.
                if (!requestPermission(driver.getDevice())) {
                    Errors.fail("Permission denied: USB access to the modem wasn't allowed");
                    return null;
                }
                // openDevice returns null when the device can't be opened.
                UsbDeviceConnection connection = usb.openDevice(driver.getDevice());
                if (connection == null) {
                    throw new IOException("Couldn't open " + args.getPath() + " (in use?)");
                }
                // portNumber indexes the driver's ports in the same order namedPorts counted them.
                UsbSerialPort port = driver.getPorts().get(portNumber);
                port.open(connection);
                try {
                    port.setParameters(args.getBaud(), UsbSerialPort.DATABITS_8,
                            UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                } catch (Exception e) {
                    // A port that can't be configured is closed again, so the device is free.
                    try { port.close(); } catch (IOException ignored) { }
                    // The original configuration error is rethrown after the close attempt.
                    throw e;
                }
                try {
                    port.setDTR(true);
                    port.setRTS(true);
                } catch (Exception ignored) {
                    /* line signals are best-effort */
                }
                // The id is taken only after the port is open and configured, so failed opens use
                // no id.
                int id = nextId.getAndIncrement();
                ports.put(id, port);
                JSObject result = new JSObject();
                result.put("id", id);
                invoke.resolve(result);
                return NoResult.INSTANCE;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Command
    public void write(Invoke invoke) {
        background(invoke, () -> {
            try {
                WriteArgs args = invoke.parseArgs(WriteArgs.class);
                // Data is decoded with Base64 DEFAULT flags and written with a 2000 ms timeout. An
                // unknown id fails inside port().
                port(args.getId()).write(Base64.decode(args.getData(), Base64.DEFAULT), 2000);
                invoke.resolve();
                return NoResult.INSTANCE;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Command
    public void read(Invoke invoke) {
        background(invoke, () -> {
            try {
                ReadArgs args = invoke.parseArgs(ReadArgs.class);
                int max = args.getMax();
                // The buffer size is max clamped to 64..4096. For example, max 10 gives 64 bytes,
                // max 1000 gives 1000, and max 10000 gives 4096.
                byte[] buf = new byte[max >= 64 ? Math.min(max, 4096) : 64];
                int n = port(args.getId()).read(buf, args.getTimeout());
                JSObject result = new JSObject();
                // Only the first n bytes are encoded, as one unwrapped line. A read of zero bytes
                // gives an empty string.
                result.put("data", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP));
                invoke.resolve(result);
                return NoResult.INSTANCE;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Command
    public void close(Invoke invoke) {
        background(invoke, () -> {
            IdArgs args = invoke.parseArgs(IdArgs.class);
            // The entry is removed before closing, so the id is gone even if close fails. An
            // unknown id still resolves successfully.
            UsbSerialPort port = ports.remove(args.getId());
            if (port != null) {
                try { port.close(); } catch (IOException ignored) {
                    /* closing is best-effort */
                }
            }
            invoke.resolve();
            return NoResult.INSTANCE;
        });
    }

    /** Starts SerialService with the given title and text, or stops it. */
    @Command
    public void keepAlive(Invoke invoke) {
        // Unlike the port commands, this runs on the calling thread, and its exceptions are caught
        // here.
        KeepAliveArgs args = invoke.parseArgs(KeepAliveArgs.class);
        try {
            if (args.getOn()) {
                // On API 33 and later, a missing notification permission is requested, but the
                // service is started without waiting for the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && CompatUtils.checkSelfPermission(activity,
                                    Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                    CompatUtils.requestPermissions(activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4501);
                }
                Intent svc = new Intent(activity, SerialService.class)
                        .putExtra("title", args.getTitle())
                        .putExtra("text", args.getText());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Api26Compat.startForegroundService(activity, svc);
                else activity.startService(svc);
            } else {
                // Turning off only stops SerialService; title and text are not used.
                activity.stopService(new Intent(activity, SerialService.class));
            }
            invoke.resolve();
        } catch (Exception e) {
            String msg = e.getMessage();
            invoke.reject(msg != null ? msg : e.getClass().getSimpleName());
        }
    }

    // ---- helpers -------------------------------------------------------

    private UsbSerialPort port(int id) {
        // Covers ids that were never opened and ids already closed.
        UsbSerialPort port = ports.get(id);
        if (port == null) {
            Errors.fail("the port is closed");
            return null;
        }
        return port;
    }

    private String safe(Producer getter) {
        // Any Exception from the getter becomes null.
        try { return (String) getter.produce(); } catch (Exception e) { return null; }
    }

    /**
     * Lists the connected serial ports, named "usb:vendor:product", with "@n"
     * for repeated devices and "#n" for further ports of one device.
     */
    private List<NamedPort> namedPorts() {
        // These are the drivers the default prober recognises.
        List<UsbSerialDriver> detected = UsbSerialProber.getDefaultProber()
                .findAllDrivers(usb);
        Set<String> detectedNames = new LinkedHashSet<>();
        for (UsbSerialDriver driver : detected) {
            detectedNames.add(driver.getDevice().getDeviceName());
        }
        // FTDI devices the prober did not pick up get an FTDI driver anyway.
        ArrayList<UsbSerialDriver> addedD2xx = new ArrayList<>();
        for (UsbDevice device : usb.getDeviceList().values()) {
            // Devices with vendor 0x0403 that the prober missed are matched by device name and
            // given an FTDI driver.
            if (device.getVendorId() != FTDI_VENDOR || detectedNames.contains(device.getDeviceName()))
                continue;
            addedD2xx.add(new FtdiSerialDriver(device));
        }

        ArrayList<UsbSerialDriver> candidates = new ArrayList<>(detected);
        candidates.addAll(addedD2xx);
        // Sorting by device name makes the @n numbering below repeatable for the same set of
        // devices.
        candidates.sort(new UsbSerialPlugin$namedPorts$$inlined$sortedBy$1<>());

        HashMap<String, Integer> claims = new HashMap<>();
        ArrayList<NamedPort> out = new ArrayList<>();
        for (UsbSerialDriver driver : candidates) {
            UsbDevice device = driver.getDevice();
            // Ids are lowercase hex padded to four digits: vendor 0x0403 with product 0x6001 gives
            // usb:0403:6001.
            String key = String.format("usb:%04x:%04x",
                    device.getVendorId(), device.getProductId());
            int claimed = claims.getOrDefault(key, 0);
            claims.put(key, claimed + 1);
            // The first device with a key gets the bare key, the second gets key@2, the third
            // key@3.
            String base = claimed == 0 ? key : key + "@" + (claimed + 1);
            int portNumber = 0;
            for (UsbSerialPort ignored : driver.getPorts()) {
                // Port 0 uses the base name, and later ports add #2, #3. The second port of the
                // second device is usb:0403:6010@2#2.
                out.add(new NamedPort(
                        portNumber == 0 ? base : base + "#" + (portNumber + 1),
                        driver,
                        portNumber));
                portNumber++;
            }
        }
        return out;
    }

    /**
     * Ask for USB permission and wait for the user to respond. Returns whether
     * access was granted.
     */
    private boolean requestPermission(UsbDevice device) throws InterruptedException {
        // An existing permission skips the dialog and the receiver entirely.
        if (usb.hasPermission(device)) return true;
        // The action is prefixed with the package name, and the receiver listens only for that
        // action.
        final String action = activity.getPackageName() + ".USB_PERMISSION";
        final CountDownLatch latch = new CountDownLatch(1);
        final BooleanBox granted = new BooleanBox();
        UsbSerialPlugin$requestPermission$receiver$1 receiver =
                new UsbSerialPlugin$requestPermission$receiver$1(granted, latch);
        // From API 26 the receiver is registered as not exported. Below that, registration instead
        // passes CompatUtils.receiverPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Api33Compat.registerReceiver(activity, receiver, new IntentFilter(action),
                    null, null, Context.RECEIVER_NOT_EXPORTED);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Api26Compat.registerReceiver(activity, receiver, new IntentFilter(action),
                    null, null, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(receiver, new IntentFilter(action),
                CompatUtils.receiverPermission(activity), null);
        try {
            // FLAG_MUTABLE from API 31 lets the system add the grant result to the broadcast
            // intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pi = PendingIntent.getBroadcast(activity, 0,
                    new Intent(action).setPackage(activity.getPackageName()), flags);
            usb.requestPermission(device, pi);
            // Waits up to two minutes for the user's answer.
            latch.await(2, TimeUnit.MINUTES);
        } finally {
            // Unregistering in finally runs whether the wait times out, is interrupted or
            // completes.
            activity.unregisterReceiver(receiver);
        }
        // After a timeout the box stays false, so hasPermission is checked again and a grant that
        // still took effect counts.
        return granted.value || usb.hasPermission(device);
    }

    private void background(Invoke invoke, Producer task) {
        // Each task runs on a pool thread. An Exception rejects the invoke with its message, or
        // with the class name when the message is null.
        io.execute(() -> {
            try {
                task.produce();
            } catch (Exception e) {
                String msg = e.getMessage();
                invoke.reject(msg != null ? msg : e.getClass().getSimpleName());
            }
        });
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to an erased T lets a checked exception escape undeclared. The RuntimeException
        // return type lets callers write throw rethrow(t), although the method never returns.
        throw (T) thrown;
    }

    /**
     * USB vendor id that selects devices for the fallback FTDI driver.
     */
    private static final int FTDI_VENDOR = 0x0403;
}
