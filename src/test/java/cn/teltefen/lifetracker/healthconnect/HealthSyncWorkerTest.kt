/*
 * Runs HealthSyncWorker directly with TestListenableWorkerBuilder against a local SyncServer, and
 * checks both the Result and the outcome recorded in SyncStore. The store is set up in field order
 * after the server exists: the device is reset, both permissions are granted, sync is enabled and
 * a stale id token is paired with the server's valid refresh token. Each test then changes one
 * condition and runs the worker again.
 */
package cn.teltefen.lifetracker.healthconnect

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.ShadowHealthConnect
import stubs.server.SyncServer

@RunWith(RobolectricTestRunner::class)
class HealthSyncWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = SyncServer(0, "app", "refresh-0")
    private val store = SyncStore(context).apply {
        ShadowHealthConnect.reset()
        ShadowHealthConnect.client.permissions.grantPermissions(SleepReader.sleepPermissions + SleepReader.backgroundPermission)
        enabled = true
        apiBase = server.apiBase
        tokenEndpoint = server.tokenEndpoint
        clientId = "app"
        saveTokens("stale", "refresh-0")
    }

    @After
    fun stop() = server.stop()

    private fun sleep() = ShadowHealthConnect.addSleep(Instant.now().minusSeconds(30_000), Instant.now())

    /**
     * setRunAttemptCount sets how many times WorkManager has already tried, so the retry limit can
     * be tested without any waiting.
     */
    private fun run(attempt: Int = 0) = runBlocking {
        TestListenableWorkerBuilder<HealthSyncWorker>(context).setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun refreshesOnceOn401() {
        sleep()
        // The stale token gets a 401, the worker refreshes once, and it stores the new id and
        // refresh tokens that the server issued.
        assertEquals(Result.success(), run())
        assertEquals(listOf("ok", 1), listOf(store.lastStatus, store.lastUpserted))
        assert(store.idToken != "stale" && store.refreshToken != "refresh-0")
        // A refused refresh token makes the refresh fail, so the run ends as unauthorized instead
        // of refreshing again.
        store.saveTokens("stale", "refused")
        run()
        assertEquals("unauthorized", store.lastStatus)
    }

    @Test
    fun retriesUnreachableServerThreeTimes() {
        sleep()
        server.stop()
        // Attempts 0 to 2 ask for a retry and record nothing. Attempt 3 gives up with success and
        // records network_error.
        assertEquals(List(3) { Result.retry() }, (0..2).map { run(it) })
        assertEquals("", store.lastStatus)
        assertEquals(Result.success(), run(3))
        assertEquals("network_error", store.lastStatus)
    }

    @Test
    fun nothingToSendAndOtherClientError() {
        // With no sessions to send, the run reports ok even on a wrong path. Once a session
        // exists, the server's 404 is recorded as http_404.
        store.apiBase = server.apiBase + "/wrong"
        assertEquals(Result.success(), run())
        assertEquals("ok", store.lastStatus)
        sleep()
        run()
        assertEquals("http_404", store.lastStatus)
    }

    @Test
    fun checksBeforeReading() {
        // The checks run in order: configuration, then read permission, then background
        // permission. Each failure is recorded as its own status.
        store.apiBase = ""
        run()
        assertEquals("not_configured", store.lastStatus)
        store.apiBase = server.apiBase
        ShadowHealthConnect.reset()
        run()
        assertEquals("no_permission", store.lastStatus)
        ShadowHealthConnect.client.permissions.grantPermissions(SleepReader.sleepPermissions)
        run()
        assertEquals("no_background_permission", store.lastStatus)
        store.enabled = false
        // With sync disabled the worker records nothing, so lastStatus stays as recordRun("") left
        // it.
        store.recordRun("")
        run()
        assertEquals("", store.lastStatus)
    }
}
