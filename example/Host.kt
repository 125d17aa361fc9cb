// The Tauri host's part under Robolectric: it creates the Activity and the plug-in and hands them commands.
package example

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.tauri.plugin.Invoke
import cn.teltefen.lifetracker.healthconnect.HealthConnectPlugin
import cn.teltefen.lifetracker.healthconnect.HealthSyncWorker
import java.util.concurrent.CompletableFuture
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.device.ShadowHealthConnect

class Host {
    /**
     * The activity is built and driven to the resumed state, because the plug-in, WorkManager and
     * the permission screen all use it.
     */
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /** How the user answers the permission screen, and how many screens were answered. */
    var allow = true
    var screens = 0

    /**
     * This block runs after activity and before plugin, in declaration order. So the device is
     * fresh, and the test WorkManager exists before the plug-in is built. The WorkManager runs its
     * work synchronously on the thread that triggers it.
     */
    init {
        ShadowHealthConnect.reset()
        val configuration = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(activity, configuration)
    }

    private val plugin = HealthConnectPlugin(activity)

    /** Calls the command [name] with the arguments [json]: its answer is a JSObject, or the rejection message. */
    fun call(name: String, json: String = "{}"): Any? {
        val answer = CompletableFuture<Any?>()
        // Commands are found by reflection as public methods that take one Invoke; a name that is
        // not one throws NoSuchMethodException. The callback completes the future with the result,
        // or with the error message when the result is null.
        plugin.javaClass.getMethod(name, Invoke::class.java)
            .invoke(plugin, Invoke(json) { result, error -> answer.complete(result ?: error) })
        idleUntil {
            // On each pass, a permission screen the command opened is answered and counted. Then
            // the pass checks whether the answer has arrived.
            if (ShadowHealthConnect.answerPermissionScreen(activity, allow)) screens++
            answer.isDone
        }
        return answer.get()
    }

    /** Waits until no sync is running or due. */
    fun awaitWork() = idleUntil {
        // Only work tagged with the worker's class name is counted. Periodic work that is enqueued
        // but due later is not waited for, so a six-hour period does not block.
        WorkManager.getInstance(activity).getWorkInfosByTag(HealthSyncWorker::class.java.name).get().none {
            it.state == WorkInfo.State.RUNNING ||
                it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis <= System.currentTimeMillis()
        }
    }

    /**
     * Drains the main looper and sleeps 5 ms between checks of done. After 20 seconds, check
     * throws IllegalStateException with "no answer in time".
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no answer in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
