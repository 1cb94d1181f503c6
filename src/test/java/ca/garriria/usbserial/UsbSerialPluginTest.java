package ca.garriria.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** The jobs, called as the host calls them, on SerialDevice stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialDevice.Connection.class, SerialDevice.Manager.class})
public class UsbSerialPluginTest {
    private final Host host = new Host();

    public UsbSerialPluginTest() throws Exception {
    }

    private String open(String path) throws Exception {
        // Every open in these tests uses 115200 baud.
        return host.call("open", "{\"path\":\"" + path + "\",\"baud\":115200}");
    }

    // Builds one entry of list's answer for the given path and device number, written as its JSON
    // text is expected to read.
    private static String port(String path, int device) {
        return "{\"path\":\"" + path + "\",\"manufacturer\":\"FTDI\",\"product\":\"Serial device "
                + device + "\"}";
    }

    @Test
    public void listNamesPortsInDeviceOrderWithRepeatsAndFurtherPorts() throws Exception {
        // The expectations show paths built from vendor and product in hex, and ports listed in
        // plug-in order. Device 3's second port appears as "#2" and a second device with the same
        // ids as "@2". There is no entry for the fifth device, 10c4:ea60.
        host.step("device 0403:1234");
        host.step("device 0403:6001");
        host.step("device 0403:6010 2");
        host.step("device 0403:6001");
        host.step("device 10c4:ea60");
        assertEquals("resolved {\"ports\":[" + port("usb:0403:1234", 1) + ","
                + port("usb:0403:6001", 2) + "," + port("usb:0403:6010", 3) + ","
                + port("usb:0403:6010#2", 3) + "," + port("usb:0403:6001@2", 4) + "]}",
                host.call("list", "{}"));
    }

    @Test
    public void openAsksForAccessAndConfiguresThePort() throws Exception {
        // "ask" plugs the device in without permission, so open must go through the prompt, which
        // Host.call grants because no answer was scripted.
        host.step("device 0403:6010 2 ask");
        assertEquals("resolved {\"id\":1}", open("usb:0403:6010#2"));
        // 115200 baud is 26 times the 3 MHz clock; 8N1; DTR and RTS on; all on the second port.
        assertEquals(List.of("3 1a 2", "4 8 2", "1 101 2", "1 202 2"),
                host.devices.get(0).controls);
    }

    @Test
    public void openRejectsUnknownPathRefusedAccessBadBaudAndDeviceInUse() throws Exception {
        // Order matters here: the refusal is set before the prompting device is opened, and a zero
        // baud is rejected with the division's own message. After these failed opens, the first
        // successful one still gets id 1. Opening the same path again fails because the Manager
        // shadow hands out one connection per device.
        host.step("device 0403:6001");
        host.step("device 0403:6015 1 ask");
        assertEquals("rejected No such file or directory: usb:0403:6014 isn't plugged in",
                open("usb:0403:6014"));
        host.step("answer no");
        assertEquals("rejected Permission denied: USB access to the modem wasn't allowed",
                open("usb:0403:6015"));
        assertEquals("rejected / by zero",
                host.call("open", "{\"path\":\"usb:0403:6001\",\"baud\":0}"));
        assertEquals("resolved {\"id\":1}", open("usb:0403:6001"));
        assertEquals("rejected Couldn't open usb:0403:6001 (in use?)", open("usb:0403:6001"));
    }

    @Test
    public void writeSendsAndReadReturnsPayloadsWithoutStatusBytes() throws Exception {
        host.step("device 0403:6001");
        open("usb:0403:6001");
        assertEquals("resolved {}", host.call("write", "{\"id\":1,\"data\":\"aGVsbG8=\"}"));
        assertEquals("hello", host.devices.get(0).got());

        // These 200 characters go out as packets of 62, 62, 62 and 14 payload bytes, each with the
        // two status bytes in front.
        String text = "0123456789".repeat(20);
        host.step("send 1 " + text);
        // max 10 still reads into 64 bytes: one packet of 62 payload bytes.
        assertEquals(data(text.substring(0, 62)), host.call("read", "{\"id\":1,\"max\":10}"));
        // A max of 4096 takes the three packets left, 64 + 64 + 16 bytes, and the answer carries
        // their 138 payload bytes.
        assertEquals(data(text.substring(62)), host.call("read", "{\"id\":1,\"max\":4096}"));
        // No packets are left, so the 50 ms read ends with empty data rather than a rejection.
        assertEquals(data(""), host.call("read", "{\"id\":1,\"timeout\":50}"));
    }

    // Gives the answer a read is expected to return for this text: its UTF-8 bytes in Base64 under
    // "data".
    private static String data(String text) {
        return "resolved {\"data\":\""
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    @Test
    public void closeEndsThePortAndFreesTheDevice() throws Exception {
        host.step("device 0403:6001");
        open("usb:0403:6001");
        // After close, write and read with the old id are rejected, and a new open gets id 2. The
        // device can be opened again because the Connection shadow's close clears its held flag.
        assertEquals("resolved {}", host.call("close", "{\"id\":1}"));
        assertEquals("rejected the port is closed", host.call("write", "{\"id\":1}"));
        assertEquals("rejected the port is closed", host.call("read", "{\"id\":1}"));
        assertEquals("resolved {\"id\":2}", open("usb:0403:6001"));
    }

    @Test
    public void keepAliveRunsTheServiceInTheForegroundUntilOff() throws Exception {
        // The first keepAlive asks for the service, and system() then creates it and delivers the
        // start.
        host.call("keepAlive", "{\"on\":true,\"title\":\"Timing\",\"text\":\"Talking\"}");
        assertEquals("service in the foreground: Timing / Talking, wake lock held", host.system());
        SerialService service = host.service.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Besides the title and text, these checks cover the ongoing flag, the small icon's
        // resource name and the foreground service type.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("ic_stat_summit",
                service.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                service.getForegroundServiceType());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // A second keepAlive with empty strings gets the default title and text shown in the
        // expectation. There is still only one active notification, and the wake lock is the same
        // object as before.
        host.call("keepAlive", "{\"on\":true,\"title\":\"\",\"text\":\"\"}");
        assertEquals("service in the foreground: Summit App / Collecting times from the Summits,"
                + " wake lock held", host.system());
        assertEquals(1, service.getSystemService(NotificationManager.class)
                .getActiveNotifications().length);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());

        // Turning keepAlive off leads system() to destroy the service, and the latest wake lock is
        // no longer held.
        host.call("keepAlive", "{\"on\":false}");
        assertEquals("service stopped, wake lock released", host.system());
    }
}
