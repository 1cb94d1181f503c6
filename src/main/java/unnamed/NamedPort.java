package unnamed;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

/** A port by the path it is listed under: the driver of its device and its index there. */
public final class NamedPort {
    public final String path;
    public final UsbSerialDriver port;
    public final int portNumber;

    public NamedPort(String path, UsbSerialDriver port, int portNumber) {
        this.path = path;
        this.port = port;
        this.portNumber = portNumber;
    }
}
