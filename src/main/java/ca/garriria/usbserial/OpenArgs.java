/*
 * Argument object for a Tauri plugin command, filled from the call through @InvokeArg: a path
 * string that starts empty and a baud rate that starts at 9600.
 */
package ca.garriria.usbserial;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class OpenArgs {
    private String path = "";
    private int baud = 9600;

    public final String getPath() {
        return path;
    }

    public final void setPath(String value) {
        path = value;
    }

    public final int getBaud() {
        return baud;
    }

    public final void setBaud(int value) {
        baud = value;
    }
}
