// Stand-in for the Tauri runtime's Invoke (a host program that no registry serves): one command call
// from JavaScript, with its arguments' JSON text, answered through the callback that the host gave.
package app.tauri.plugin

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Answers go to the given callback here, not back to JavaScript as in Tauri.
 */
class Invoke(private val argsJson: String, private val answer: (result: JSObject?, error: String?) -> Unit) {
    private val jsonMapper = ObjectMapper()

    fun <T> parseArgs(type: Class<T>): T = jsonMapper.readValue(argsJson, type)

    fun resolve(result: JSObject) = answer(result, null)

    fun reject(message: String) = answer(null, message)
}
