/*
 * Argument object for a Tauri plugin command. @InvokeArg lets the call's arguments fill it: an on
 * flag, plus title and text strings whose initial values are empty rather than null.
 */
package ca.garriria.usbserial;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class KeepAliveArgs {
    private boolean on;
    private String title = "";
    private String text = "";

    public final boolean getOn() {
        return on;
    }

    public final void setOn(boolean value) {
        on = value;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        title = value;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String value) {
        text = value;
    }
}
