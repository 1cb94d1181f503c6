package unnamed;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

/** A port by the path it is listed under: the driver of its device and its index there. */
public final class NamedPort {
    public final String path;
    public final UsbSerialDriver driver;
    public final int portNumber;

    public NamedPort(String path, UsbSerialDriver driver, int portNumber) {
        this.path = path;
        this.driver = driver;
        this.portNumber = portNumber;
    }
}
