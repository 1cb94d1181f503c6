// Replacement for usb-serial-for-android's UsbSerialProber, which no registry here serves.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Finds the attached devices whose vendor and product ids are in its table. */
public class UsbSerialProber {
    /** FTDI's vendor id and its chips: FT232R, FT2232, FT4232H, FT232H and FT-X. */
    private static final Map<Integer, Set<Integer>> FTDI_CHIPS =
            Map.of(0x0403, Set.of(0x6001, 0x6010, 0x6011, 0x6014, 0x6015));

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (FTDI_CHIPS.getOrDefault(device.getVendorId(), Set.of())
                    .contains(device.getProductId())) {
                drivers.add(new FtdiSerialDriver(device));
            }
        }
        return drivers;
    }
}
