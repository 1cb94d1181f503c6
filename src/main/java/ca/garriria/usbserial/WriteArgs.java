/*
 * Argument holder for the write command: the port id from open and a Base64 payload that defaults
 * to an empty string.
 */
package ca.garriria.usbserial;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class WriteArgs {
    private int id;
    private String data = "";

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public String getData() { return data; }
    public void setData(String v) { data = v; }
}
