/*
 * Declares only a private constant equal to UsbSerialPlugin's FTDI vendor id.
 */
package ca.garriria.usbserial;

public final class UsbSerialPluginKt {
    private static final int FTDI_VENDOR = 0x0403;
}
