// Stand-in for the Tauri runtime's JSObject (a host program that no registry serves).
package app.tauri.plugin

import org.json.JSONObject

/**
 * Adds nothing to JSONObject, unlike Tauri's JSObject with its default-taking getters.
 */
class JSObject : JSONObject()
