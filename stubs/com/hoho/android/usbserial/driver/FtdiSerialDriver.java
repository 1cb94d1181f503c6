// Replacement for usb-serial-for-android's FtdiSerialDriver, which no registry here serves: FTDI's
// vendor requests over a UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** An FTDI chip, with one port per USB interface. */
public class FtdiSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_OUT = 0x40;
    private static final int MODEM_CTRL = 1;
    private static final int SET_BAUD_RATE = 3;
    private static final int SET_DATA = 4;
    /** FTDI's codes for a divisor's fraction, by eighths. */
    private static final int[] FRACTION = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            ports.add(new FtdiSerialPort(i));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private final class FtdiSerialPort implements UsbSerialPort {
        private final int number;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint in;
        private UsbEndpoint out;

        FtdiSerialPort(int number) {
            this.number = number;
        }

        /**
         * Unlike usb-serial-for-android, whose open throws an IOException when the port is already
         * open, this stub does not check for a connection already held.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            usbInterface = device.getInterface(number);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface " + number);
            }
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            this.connection = connection;
        }

        /**
         * Unlike the library, which throws an IOException when the port is not open, this stub
         * does no check, so close before open throws a NullPointerException on the null
         * connection.
         */
        @Override
        public void close() throws IOException {
            connection.releaseInterface(usbInterface);
            connection.close();
        }

        /**
         * The library rejects a baud rate of zero or less with an IllegalArgumentException; this
         * stub does not check, so zero throws an ArithmeticException from the division.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
                throws IOException {
            // The divisor of the chip's 3 MHz clock, rounded to eighths.
            int eighths = (48_000_000 / baudRate + 1) / 2;
            int divisor = eighths >> 3 | FRACTION[eighths & 7] << 14;
            // Chips with several interfaces take the port in the index's low byte.
            int index = device.getInterfaceCount() > 1
                    ? (divisor >> 16) << 8 | (number + 1) : divisor >> 16;
            control(SET_BAUD_RATE, divisor & 0xffff, index);
            // FTDI codes one stop bit as 0 and two as 2; its parity codes are the port's.
            control(SET_DATA, dataBits | parity << 8 | (stopBits == STOPBITS_1 ? 0 : 2) << 11,
                    number + 1);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            control(MODEM_CTRL, value ? 0x0101 : 0x0100, number + 1);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            control(MODEM_CTRL, value ? 0x0202 : 0x0200, number + 1);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            int sent = connection.bulkTransfer(out, src, src.length, timeout);
            if (sent != src.length) {
                throw new IOException("Wrote " + Math.max(sent, 0) + " of " + src.length + " bytes");
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            byte[] raw = new byte[dest.length];
            int received = connection.bulkTransfer(in, raw, raw.length, timeout);
            int length = 0;
            // Each packet from the chip starts with two modem-status bytes.
            for (int at = 0; at < received; at += in.getMaxPacketSize()) {
                int payload = Math.min(received - at, in.getMaxPacketSize()) - 2;
                if (payload <= 0) continue;
                System.arraycopy(raw, at + 2, dest, length, payload);
                length += payload;
            }
            return length;
        }

        private void control(int request, int value, int index) throws IOException {
            int result = connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null,
                    0, 5000);
            if (result != 0) {
                throw new IOException("Control request " + request + " failed: " + result);
            }
        }
    }
}
