/*
 * Persists sync settings in the health_sync SharedPreferences file through one delegate type: each
 * property reads and writes the key that matches its own name. The setters for tokens and run
 * results are private, so those values change only through saveTokens, clearTokens and recordRun.
 */
package cn.teltefen.lifetracker.healthconnect

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The sync settings, tokens and last outcome, kept in SharedPreferences under the property names. */
class SyncStore(context: Context) {
    private val prefs = context.getSharedPreferences("health_sync", Context.MODE_PRIVATE)

    var apiBase by pref("")
    var tokenEndpoint by pref("")
    var clientId by pref("")
    var days by pref(7)
    var enabled by pref(false)
    var idToken by pref("")
        private set
    var refreshToken by pref("")
        private set
    var lastRunAt by pref(0L)
        private set
    var lastStatus by pref("")
        private set
    var lastUpserted by pref(0)
        private set
    var lastLinked by pref(0)
        private set

    /**
     * Configured needs both an API base and an id token. The refresh token and token endpoint are
     * not checked.
     */
    fun configured(): Boolean = apiBase.isNotEmpty() && idToken.isNotEmpty()

    /** An empty [refreshToken] keeps the stored one. */
    fun saveTokens(idToken: String, refreshToken: String) {
        this.idToken = idToken
        if (refreshToken.isNotEmpty()) this.refreshToken = refreshToken
    }

    fun clearTokens() {
        idToken = ""
        refreshToken = ""
    }

    /**
     * lastRunAt is wall-clock milliseconds. The counts default to 0 for runs that sent nothing.
     */
    fun recordRun(status: String, upserted: Int = 0, linked: Int = 0) {
        lastRunAt = System.currentTimeMillis()
        lastStatus = status
        lastUpserted = upserted
        lastLinked = linked
    }

    private fun <T> pref(default: T) = object : ReadWriteProperty<SyncStore, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: SyncStore, property: KProperty<*>): T =
            (prefs.all[property.name] ?: default) as T

        override fun setValue(thisRef: SyncStore, property: KProperty<*>, value: T) {
            val editor = prefs.edit()
            // Only String, Int, Long and Boolean values are written, which matches the type of
            // every property's default.
            when (value) {
                is String -> editor.putString(property.name, value)
                is Int -> editor.putInt(property.name, value)
                is Long -> editor.putLong(property.name, value)
                is Boolean -> editor.putBoolean(property.name, value)
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after the write already sees the new value.
            editor.apply()
        }
    }
}
