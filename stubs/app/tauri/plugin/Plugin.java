// Stand-in for Tauri's Plugin, which no registry here serves: the base class of a plug-in that
// the host creates with the app's activity.
package app.tauri.plugin;

import android.app.Activity;

public abstract class Plugin {
    public Plugin(Activity activity) {
    }
}
