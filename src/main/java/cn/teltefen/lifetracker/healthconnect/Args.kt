/*
 * Plain holders that Invoke.parseArgs fills from the command JSON. Every constructor parameter has
 * a default, so Kotlin also emits a no-argument constructor, and a key missing from the JSON keeps
 * its default, such as days staying 0.
 */
package cn.teltefen.lifetracker.healthconnect

// Command arguments, parsed by Invoke.parseArgs from the JSON that JavaScript sends.

class PermissionArgs(var background: Boolean = false)

class ReadSleepArgs(var start: String = "", var end: String = "")

class SyncConfigArgs(
    var apiBase: String = "",
    var tokenEndpoint: String = "",
    var clientId: String = "",
    var idToken: String = "",
    var refreshToken: String = "",
    var days: Int = 0
)

class BackgroundSyncArgs(var enabled: Boolean = false)
