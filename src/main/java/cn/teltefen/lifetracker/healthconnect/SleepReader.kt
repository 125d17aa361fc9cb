/*
 * Thin helpers over HealthConnectClient that keep no state of their own. Callers first check
 * availability and granted permissions through a client, then read sleep sessions in a time range
 * as a JSON array. Each session becomes an object with its id, ISO-8601 times, an optional title
 * and notes, and its stages.
 */
package cn.teltefen.lifetracker.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Health Connect access for sleep sessions. */
object SleepReader {
    /**
     * The single read permission, as a string, in the same form as the set that granted returns.
     */
    val sleepPermissions = setOf(HealthPermission.getReadPermission(SleepSessionRecord::class))
    const val backgroundPermission = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND

    fun sdkStatus(context: Context): Int = HealthConnectClient.getSdkStatus(context)

    /**
     * Only SDK_AVAILABLE counts. Any other status, such as a provider update being required,
     * counts as unavailable.
     */
    fun available(context: Context): Boolean = sdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    fun client(context: Context): HealthConnectClient = HealthConnectClient.getOrCreate(context)

    suspend fun granted(client: HealthConnectClient): Set<String> =
        client.permissionController.getGrantedPermissions()

    /**
     * Any feature status other than available gives false.
     */
    fun backgroundReadSupported(client: HealthConnectClient): Boolean =
        client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    /**
     * Times are written with Instant.toString, which gives ISO-8601 UTC text. Each stage is
     * written as SleepSessionRecord's integer stage constant.
     */
    suspend fun read(client: HealthConnectClient, start: Instant, end: Instant): JSONArray {
        val request = ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(start, end))
        val sessions = JSONArray()
        for (record in client.readRecords(request).records) {
            val stages = JSONArray()
            for (stage in record.stages) {
                stages.put(JSONObject().put("start_time", stage.startTime.toString())
                    .put("end_time", stage.endTime.toString()).put("stage", stage.stage))
            }
            sessions.put(JSONObject().apply {
                put("id", record.metadata.id)
                put("start_time", record.startTime.toString())
                put("end_time", record.endTime.toString())
                // When title or notes is null, the key is left out rather than written as null.
                record.title?.let { put("title", it) }
                record.notes?.let { put("notes", it) }
                put("stages", stages)
            })
        }
        return sessions
    }
}
