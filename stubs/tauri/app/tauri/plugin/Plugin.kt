// Stand-in for the Tauri runtime's Plugin base class (a host program that no registry serves).
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.util.UUID

/**
 * Only startActivityForResult is kept here. Tauri's Plugin also has load(webView) and event
 * triggers.
 */
abstract class Plugin(private val activity: Activity) {
    /** Starts [intent]; its result goes to this plug-in's method [callbackName](invoke, ActivityResult). */
    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        val callback = javaClass.getMethod(callbackName, Invoke::class.java, ActivityResult::class.java)
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "$callbackName/${UUID.randomUUID()}",
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher.unregister()
            callback.invoke(this, invoke, result)
        }
        launcher.launch(intent)
    }
}
