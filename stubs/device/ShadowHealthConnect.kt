// Stand-in for Health Connect on the phone (a device service), for Robolectric: a shadow of
// HealthConnectClient.Companion that hands out one in-memory client, and the permission screen.
package stubs.device

import android.app.Activity
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnect {
    /**
     * Returns the settable sdkStatus whatever the context and provider are. The library's
     * getSdkStatus checks the installed Health Connect provider.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        var sdkStatus = HealthConnectClient.SDK_AVAILABLE
        var client = DeviceClient()

        /** Starts the device afresh; each test and the example start with it. */
        fun reset() {
            sdkStatus = HealthConnectClient.SDK_AVAILABLE
            client = DeviceClient()
        }

        fun addSleep(start: Instant, end: Instant, title: String? = null) = runBlocking {
            val record = SleepSessionRecord(start, ZoneOffset.UTC, end, ZoneOffset.UTC, Metadata.manualEntry(), title)
            client.insertRecords(listOf(record)).recordIdsList.single()
        }

        /** Answers the permission screen that [activity] opened, if any; allowed, it grants what the screen asks. */
        fun answerPermissionScreen(activity: Activity, allow: Boolean): Boolean {
            val screen = shadowOf(activity).nextStartedActivityForResult ?: return false
            if (allow) {
                client.permissions.grantPermissions(
                    screen.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toSet()
                )
            }
            shadowOf(activity).receiveResult(screen.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            return true
        }
    }
}

/** Health Connect's in-memory client; nothing granted at first, background read available. */
class DeviceClient(val permissions: FakePermissionController = FakePermissionController(false)) :
    HealthConnectClient by FakeHealthConnectClient(permissionController = permissions) {
    override val features = object : HealthConnectFeatures {
        // Every feature reports available here, while the library's answer depends on the device's
        // Health Connect version.
        override fun getFeatureStatus(feature: Int) = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }
}
