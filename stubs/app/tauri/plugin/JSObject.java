// Stand-in for Tauri's JSObject, which no registry here serves.
package app.tauri.plugin;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
