/*
 * Holds the id argument that a command call's JSON arguments are parsed into.
 */
package ca.garriria.usbserial;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class IdArgs {
    private int id;

    public int getId() { return id; }
    public void setId(int v) { id = v; }
}
