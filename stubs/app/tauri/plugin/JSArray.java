// Stand-in for Tauri's JSArray, which no registry here serves.
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
