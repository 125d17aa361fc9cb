/*
 * Drives HealthConnectPlugin's commands end to end through Host, with the in-memory device and,
 * for sync, a local SyncServer. Each test gets a fresh Host, whose init resets the device, so
 * tests share no permissions, records or settings in memory. Assertions read the plug-in's
 * answers, the device's granted permissions, SyncStore and WorkManager's job state.
 */
package cn.teltefen.lifetracker.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.work.WorkInfo
import androidx.work.WorkManager
import example.Host
import java.time.Instant
import java.time.temporal.ChronoUnit.HOURS
import java.time.temporal.ChronoUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.ShadowHealthConnect
import stubs.server.SyncServer

@RunWith(RobolectricTestRunner::class)
class HealthConnectPluginTest {
    private val host = Host()
    /**
     * This must come after host: reset replaces the client, and device has to point at the new
     * client's permission controller.
     */
    private val device = ShadowHealthConnect.client.permissions

    /**
     * The cast makes call fit only commands expected to resolve. host.call is used directly where
     * a rejection string is expected.
     */
    private fun call(name: String, json: String = "{}") = host.call(name, json) as JSONObject

    @Test
    fun availabilityAndUnavailableDevice() {
        assertEquals(HealthConnectClient.SDK_AVAILABLE, call("availability").getInt("status"))
        // The second availability call reflects the new status, so the plug-in asks on every
        // command instead of caching the status.
        ShadowHealthConnect.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals(HealthConnectClient.SDK_UNAVAILABLE, call("availability").getInt("status"))
        // When Health Connect is unavailable, requests and reads reject with the same message, and
        // the background status reports unsupported.
        assertEquals("Health Connect 不可用", host.call("requestHealthPermissions"))
        assertEquals("Health Connect 不可用", host.call("readSleepSessions"))
        assertEquals(false, call("backgroundSyncStatus").getBoolean("supported"))
    }

    @Test
    fun requestHealthPermissions() {
        // With allow false, the screen answers RESULT_CANCELED and grants nothing, so granted is
        // false.
        host.allow = false
        assertEquals(false, call("requestHealthPermissions").getBoolean("granted"))
        host.allow = true
        assertEquals(true, call("requestHealthPermissions", """{"background": true}""").getBoolean("granted"))
        // With background true, the screen asks for the sleep and background permissions together,
        // and allowing it grants exactly that set.
        assertEquals(SleepReader.sleepPermissions + SleepReader.backgroundPermission, runBlocking { device.getGrantedPermissions() })
        assertEquals(true, call("requestHealthPermissions", """{"background": true}""").getBoolean("granted"))
        // The third request opens no screen because everything is already granted, so three
        // requests give two screens.
        assertEquals(2, host.screens)
    }

    @Test
    fun readSleepSessions() {
        val now = Instant.now().truncatedTo(SECONDS)
        val id = ShadowHealthConnect.addSleep(now.minus(9, HOURS), now.minus(1, HOURS), "night")
        // This session ended 30 hours ago, outside the 10-hour range below, so only the first
        // session is returned.
        ShadowHealthConnect.addSleep(now.minus(40, HOURS), now.minus(30, HOURS))
        val range = """{"start": "${now.minus(10, HOURS)}", "end": "$now"}"""
        // Without the read permission, the read rejects instead of returning an empty list.
        assertEquals("尚未授权读取睡眠数据", host.call("readSleepSessions", range))
        device.grantPermissions(SleepReader.sleepPermissions)
        val sessions = call("readSleepSessions", range).getJSONArray("sessions")
        assertEquals(1, sessions.length())
        val session = sessions.getJSONObject(0)
        assertEquals(listOf(id, "night", now.minus(1, HOURS).toString()),
            listOf(session.getString("id"), session.getString("title"), session.getString("end_time")))
        // A start that is not an ISO instant makes the command reject with a message rather than
        // throw.
        assert(host.call("readSleepSessions", """{"start": "yesterday", "end": "$now"}""") is String)
    }

    @Test
    fun setSyncConfigAndSignOut() {
        // days is sent as 0, yet the store holds 7 afterwards, so a days of 0 leaves the stored
        // default in place.
        call("setSyncConfig", """{"apiBase": "http://localhost/api", "idToken": "id", "refreshToken": "r", "days": 0}""")
        assertEquals(true, call("backgroundSyncStatus").getBoolean("configured"))
        assertEquals(7, SyncStore(host.activity).days)
        call("setBackgroundSync", """{"enabled": true}""")
        // An empty id token acts as sign-out. configured and enabled both turn false, and the
        // refresh token is erased, although this JSON leaves refreshToken out.
        call("setSyncConfig", """{"apiBase": "http://localhost/api", "idToken": ""}""")
        val status = call("backgroundSyncStatus")
        assertEquals(listOf(false, false), listOf(status.getBoolean("configured"), status.getBoolean("enabled")))
        assertEquals("", SyncStore(host.activity).refreshToken)
    }

    @Test
    fun setBackgroundSync() {
        // The single unique periodic job is looked up on each call, so every assertion sees its
        // current state.
        val work = { WorkManager.getInstance(host.activity).getWorkInfosForUniqueWork(BackgroundSync.PERIODIC_WORK).get().single() }
        call("setBackgroundSync", """{"enabled": true}""")
        assertEquals(false, work().state.isFinished)
        // INTERVAL_HOURS of 6 gives 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(6 * 3600_000L, work().periodicityInfo!!.repeatIntervalMillis)
        call("setBackgroundSync", """{"enabled": false}""")
        // A cancelled job stays listed with state CANCELLED, so single() still finds it.
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }

    @Test
    fun runBackgroundSyncNow() {
        // Port 0 lets the system pick a free port, and apiBase and tokenEndpoint carry that port.
        val server = SyncServer(0, "app", "refresh-0")
        try {
            val id = ShadowHealthConnect.addSleep(Instant.now().minus(8, HOURS), Instant.now())
            device.grantPermissions(SleepReader.sleepPermissions + SleepReader.backgroundPermission)
            // The stale id token makes the worker refresh with refresh-0 before its upload can
            // succeed.
            call("setSyncConfig", """{"apiBase": "${server.apiBase}", "tokenEndpoint": "${server.tokenEndpoint}",
                "clientId": "app", "idToken": "stale", "refreshToken": "refresh-0"}""")
            // Set directly in the store because the worker checks it. setBackgroundSync would also
            // schedule periodic work.
            SyncStore(host.activity).enabled = true
            call("runBackgroundSyncNow")
            host.awaitWork()
            val status = call("backgroundSyncStatus")
            assertEquals(listOf("ok", 1), listOf(status.getString("last_status"), status.getInt("last_upserted")))
            // The server keys sessions by Health Connect id, so the one record arrived under its
            // own id.
            assertEquals(setOf(id), server.sessions.keys)
        } finally {
            server.stop()
        }
    }
}
