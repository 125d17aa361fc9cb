// Stand-in for the Tauri runtime's Invoke (a host program that no registry serves): one command call
// from JavaScript, with its arguments' JSON text, answered through the callback that the host gave.
package app.tauri.plugin

import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(val c: String, private val answer: (result: JSObject?, error: String?) -> Unit) {
    val d = ArgumentReader()

    fun <T> a(type: Class<T>): T = d.g(type, c)

    fun d(result: JSObject) = answer(result, null)

    fun b(message: String) = answer(null, message)

    class ArgumentReader {
        private val mapper = ObjectMapper()

        fun <T> g(type: Class<T>, json: String): T = mapper.readValue(json, type)
    }
}
