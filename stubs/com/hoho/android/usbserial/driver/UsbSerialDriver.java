// Replacement for usb-serial-for-android's UsbSerialDriver, which no registry here serves.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** The driver of one attached device, with one port per serial interface. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
