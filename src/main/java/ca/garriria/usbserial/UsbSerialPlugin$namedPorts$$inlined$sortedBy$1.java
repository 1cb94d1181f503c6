/*
 * Orders USB serial drivers by their devices' name strings. UsbSerialPlugin passes it to a list
 * sort so ports are numbered in device-name order.
 */
package ca.garriria.usbserial;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.Comparator;

public final class UsbSerialPlugin$namedPorts$$inlined$sortedBy$1<T> implements Comparator {
    /** Orders drivers by device name, null names first. */
    @Override
    public final int compare(Object first, Object second) {
        String name = ((UsbSerialDriver) first).getDevice().getDeviceName();
        String otherName = ((UsbSerialDriver) second).getDevice().getDeviceName();
        // Reference equality returns 0 for the same string object and for two nulls before the
        // null checks run.
        if (name == otherName) return 0;
        if (name == null) return -1;
        if (otherName == null) return 1;
        return name.compareTo(otherName);
    }
}
