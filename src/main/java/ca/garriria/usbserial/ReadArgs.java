/*
 * Holds the id, max and timeout arguments of a command call, filled in from its JSON arguments; a
 * field the call leaves out keeps its Java default of 0.
 */
package ca.garriria.usbserial;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ReadArgs {
    private int id;
    private int max;
    private int timeout;

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getMax() { return max; }
    public void setMax(int v) { max = v; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int v) { timeout = v; }
}
