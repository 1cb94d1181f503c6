// Replacement for usb-serial-for-android's UsbSerialPort, which no registry here serves.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Sends all of src within the timeout, or throws. */
    void write(byte[] src, int timeout) throws IOException;

    /** Fills dest with what arrives within the timeout and returns its length, 0 if nothing. */
    int read(byte[] dest, int timeout) throws IOException;
}
