// Stand-in for a USB serial device with an FTDI chip, for the example and the tests: Robolectric's
// UsbDeviceConnection only writes, so the shadow of it here queues what each device sends, as
// packets that start with two modem-status bytes, and records what it receives and the requests
// it takes. A device takes one connection at a time, and the shadow of UsbManager notes each
// permission prompt for the host.
package ca.garriria.usbserial;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public final class SerialDevice {
    private static final int PACKET = 64;
    static final Map<String, SerialDevice> BY_NAME = new ConcurrentHashMap<>();
    /** The devices that permission prompts asked for, not answered yet. */
    static final BlockingQueue<UsbDevice> ASKED = new LinkedBlockingQueue<>();

    final UsbDevice device;
    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The vendor requests it took, as "request value index", value in hex. */
    final List<String> controls = new CopyOnWriteArrayList<>();
    private boolean held;

    /** Attaches device number n with one interface per port, each with bulk IN and OUT. */
    SerialDevice(int n, int vendorId, int productId, int ports, boolean hasPermission) {
        UsbInterface[] interfaces = new UsbInterface[ports];
        for (int i = 0; i < ports; i++) {
            interfaces[i] = new UsbInterface(i, 0, null, 255, 255, 255);
            interfaces[i].setEndpoints(new UsbEndpoint[] {
                    new UsbEndpoint(0x81 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                    new UsbEndpoint(0x02 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", n), vendorId,
                productId, 0, 0, 0, "FTDI", "Serial device " + n, "1.0",
                new UsbConfiguration[] {configuration}, "SD" + n, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SD" + n;
                    }
                });
        BY_NAME.put(device.getDeviceName(), this);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, hasPermission);
    }

    /** Sends text from the first port, in packets of at most 64 bytes with the status first. */
    void send(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        for (int at = 0; at < data.length; at += PACKET - 2) {
            int length = Math.min(PACKET - 2, data.length - at);
            byte[] packet = new byte[length + 2];
            packet[0] = 0x01;
            packet[1] = 0x60;
            System.arraycopy(data, at, packet, 2, length);
            packets.add(packet);
        }
    }

    /** What the device received since the last call. */
    String got() {
        synchronized (received) {
            String text = received.toString(StandardCharsets.UTF_8);
            received.reset();
            return text;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        private SerialDevice device() {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            return BY_NAME.get(device.getDeviceName());
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            device().controls.add(request + " " + Integer.toHexString(value) + " " + index);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /** OUT data is recorded; IN takes whole packets that fit, waiting up to the timeout. */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                int timeout) {
            SerialDevice device = device();
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (device.received) {
                    device.received.write(buffer, offset, length);
                }
                return length;
            }
            byte[] packet;
            try {
                packet = device.packets.poll(timeout > 0 ? timeout : Long.MAX_VALUE,
                        TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return -1;
            }
            int n = 0;
            while (packet != null) {
                System.arraycopy(packet, 0, buffer, offset + n, packet.length);
                n += packet.length;
                byte[] next = device.packets.peek();
                packet = next != null && n + next.length <= length ? device.packets.poll() : null;
            }
            return n > 0 ? n : -1;
        }

        @Implementation
        public void close() {
            SerialDevice device = device();
            synchronized (device) {
                device.held = false;
            }
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /** None for a device that another connection holds. */
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice usbDevice) {
            SerialDevice device = BY_NAME.get(usbDevice.getDeviceName());
            synchronized (device) {
                if (device.held) return null;
                device.held = true;
            }
            return super.openDevice(usbDevice);
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            ASKED.add(device);
        }

        @Resetter
        public static void reset() {
            ShadowUsbManager.reset();
            BY_NAME.clear();
            ASKED.clear();
        }
    }
}
