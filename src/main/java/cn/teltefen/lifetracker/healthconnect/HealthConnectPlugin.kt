/*
 * Connects a Tauri front end to Health Connect sleep data and to a background sync scheduler on
 * Android. Commands that touch Health Connect first check availability through SleepReader. They
 * then make client calls on an IO coroutine scope and answer the Invoke with a JSObject or a
 * rejection. A permission request starts an activity, and its result arrives in permissionResult,
 * which reads the granted set again instead of the ActivityResult. Sync settings go through a
 * SyncStore created fresh for each call, and BackgroundSync is enabled, disabled or run once from
 * here.
 */
@file:Suppress("INVISIBLE_REFERENCE") // the request contracts are internal to connect-client

package cn.teltefen.lifetracker.healthconnect

import androidx.health.connect.client.HealthConnectClient

import android.app.Activity
import android.content.Intent
import android.os.Build

import androidx.activity.result.ActivityResult
import androidx.health.connect.client.permission.HealthPermissionsRequestAppContract
import androidx.health.connect.client.permission.platform.HealthPermissionsRequestModuleContract

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@TauriPlugin
class HealthConnectPlugin(private val activity: Activity) : Plugin(activity) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later commands, and
     * Dispatchers.IO keeps client calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Command
    fun availability(invoke: Invoke) {
        invoke.resolve(JSObject().apply { put("status", SleepReader.sdkStatus(activity)) })
    }

    @Command
    fun requestHealthPermissions(invoke: Invoke) {
        val args = invoke.parseArgs(PermissionArgs::class.java)
        if (!SleepReader.available(activity)) {
            invoke.reject("Health Connect 不可用")
            return
        }
        scope.launch {
            try {
                val client = SleepReader.client(activity)
                val permissions = permissionSet(client, args.background)
                val granted = SleepReader.granted(client)
                // If everything is already granted, the call resolves true without showing any UI.
                // The check includes the background permission when it was requested and is
                // supported.
                if (granted.containsAll(permissions)) {
                    resolveGranted(invoke, true)
                    return@launch
                }

                // On Android 14 and later the platform module contract is used. Older versions use
                // the app contract, which targets the named provider package.
                val contract = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    HealthPermissionsRequestModuleContract()
                } else {
                    HealthPermissionsRequestAppContract("com.google.android.apps.healthdata")
                }
                // A failed require throws IllegalArgumentException, which the catch below turns
                // into a rejection carrying this message.
                require(permissions.all { it.startsWith("android.permission.health.") }) {
                    "Unsupported health connect permission"
                }
                require(permissions.isNotEmpty()) { "At least one permission is required!" }
                val intent: Intent = contract.createIntent(activity, permissions)
                // The launch must run on the UI thread. Tauri routes the result to the callback
                // named "permissionResult".
                activity.runOnUiThread {
                    startActivityForResult(invoke, intent, "permissionResult")
                }
            } catch (error: Exception) {
                invoke.reject(error.message ?: "申请授权失败")
            }
        }
    }

    @ActivityCallback
    fun permissionResult(invoke: Invoke, result: ActivityResult) {
        scope.launch {
            try {
                val client = SleepReader.client(activity)
                // Only the sleep permissions are checked here. If the background permission was
                // requested and denied, this still resolves true.
                resolveGranted(invoke, SleepReader.granted(client).containsAll(SleepReader.sleepPermissions))
            } catch (error: Exception) {
                invoke.reject(error.message ?: "读取授权状态失败")
            }
        }
    }

    @Command
    fun readSleepSessions(invoke: Invoke) {
        val args = invoke.parseArgs(ReadSleepArgs::class.java)
        if (!SleepReader.available(activity)) {
            invoke.reject("Health Connect 不可用")
            return
        }
        scope.launch {
            try {
                val client = SleepReader.client(activity)
                if (!SleepReader.granted(client).containsAll(SleepReader.sleepPermissions)) {
                    invoke.reject("尚未授权读取睡眠数据")
                    return@launch
                }
                // Both strings must be ISO-8601 instants. A malformed value throws, and the catch
                // below rejects the call.
                val start = Instant.parse(args.start)
                val end = Instant.parse(args.end)
                invoke.resolve(JSObject().apply { put("sessions", SleepReader.read(client, start, end)) })
            } catch (error: Exception) {
                invoke.reject(error.message ?: "读取睡眠数据失败")
            }
        }
    }

    @Command
    fun backgroundSyncStatus(invoke: Invoke) {
        val store = store()
        // Unlike the other availability checks, this path resolves with supported false instead of
        // rejecting, and the catch does the same.
        if (!SleepReader.available(activity)) {
            invoke.resolve(statusJson(store, supported = false, backgroundGranted = false))
            return
        }
        scope.launch {
            try {
                val client = SleepReader.client(activity)
                invoke.resolve(statusJson(
                    store,
                    supported = SleepReader.backgroundReadSupported(client),
                    backgroundGranted = SleepReader.granted(client).contains(SleepReader.backgroundPermission)
                ))
            } catch (_: Exception) {
                invoke.resolve(statusJson(store, supported = false, backgroundGranted = false))
            }
        }
    }

    @Command
    fun setSyncConfig(invoke: Invoke) {
        val args = invoke.parseArgs(SyncConfigArgs::class.java)
        val store = store()
        // An empty idToken acts as sign-out: it clears tokens and disables sync, leaving the other
        // stored fields unchanged.
        if (args.idToken.isEmpty()) {
            store.clearTokens()
            store.enabled = false
            BackgroundSync.disable(activity)
            invoke.resolve(JSObject().apply { put("ok", true) })
            return
        }

        store.apiBase = args.apiBase
        store.tokenEndpoint = args.tokenEndpoint
        store.clientId = args.clientId
        // Zero or negative days fall back to 7, so 0 gives 7 and 14 stays 14.
        store.days = if (args.days > 0) args.days else 7
        // Saving config neither enables nor schedules sync; setBackgroundSync does that.
        store.saveTokens(args.idToken, args.refreshToken)
        invoke.resolve(JSObject().apply { put("ok", true) })
    }

    @Command
    fun setBackgroundSync(invoke: Invoke) {
        val args = invoke.parseArgs(BackgroundSyncArgs::class.java)
        // The persisted flag and the scheduler are switched together, with no permission or
        // configuration check.
        store().enabled = args.enabled
        if (args.enabled) {
            BackgroundSync.enable(activity)
        } else {
            BackgroundSync.disable(activity)
        }
        invoke.resolve(JSObject().apply { put("enabled", args.enabled) })
    }

    @Command
    fun runBackgroundSyncNow(invoke: Invoke) {
        // "ok" only reports that runOnce returned, not the outcome of the sync.
        BackgroundSync.runOnce(activity)
        invoke.resolve(JSObject().apply { put("ok", true) })
    }

    private fun permissionSet(client: HealthConnectClient, background: Boolean): Set<String> {
        // The background permission is added only when it is both requested and supported.
        // Otherwise it is dropped, so the request covers just the sleep permissions.
        return if (background && SleepReader.backgroundReadSupported(client)) {
            SleepReader.sleepPermissions + SleepReader.backgroundPermission
        } else {
            SleepReader.sleepPermissions
        }
    }

    private fun resolveGranted(invoke: Invoke, granted: Boolean) {
        invoke.resolve(JSObject().apply { put("granted", granted) })
    }

    /**
     * Store values are read at call time, so the status reflects the last persisted run and
     * configuration.
     */
    private fun statusJson(store: SyncStore, supported: Boolean, backgroundGranted: Boolean): JSObject {
        return JSObject().apply {
            put("supported", supported)
            put("background_granted", backgroundGranted)
            put("enabled", store.enabled)
            put("configured", store.configured())
            put("interval_hours", BackgroundSync.INTERVAL_HOURS)
            put("last_run_at", store.lastRunAt)
            put("last_status", store.lastStatus)
            put("last_upserted", store.lastUpserted)
            put("last_linked", store.lastLinked)
        }
    }

    private fun store(): SyncStore {
        return SyncStore(activity)
    }
}
