/*
 * Runs as a background WorkManager job that reads sleep sessions from Health Connect for the last
 * store.days days and posts them as JSON to the configured server. doWork checks the settings,
 * Health Connect availability and permissions, and each failed check records a status in SyncStore
 * and ends the job without a retry. upload sends the request with the stored id token, refreshes
 * the tokens once on a 401, and turns the final response code into a recorded status. IOExceptions
 * and 5xx responses go through retryOrGiveUp, which asks WorkManager to retry until
 * runAttemptCount reaches MAX_ATTEMPTS. Every request goes through post, which opens and
 * disconnects its own HttpURLConnection.
 */
package cn.teltefen.lifetracker.healthconnect

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads sleep sessions from Health Connect and uploads them to the server.
 * Every outcome is recorded to the SyncStore; network errors and server
 * errors are retried until MAX_ATTEMPTS runs have been made.
 */
class HealthSyncWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    /**
     * These strings are passed to SyncStore.recordRun; upload also records "http_<code>" for
     * status codes it does not map to one of them.
     */
    companion object {
        const val STATUS_OK = "ok"
        const val STATUS_NOT_CONFIGURED = "not_configured"
        const val STATUS_UNAVAILABLE = "unavailable"
        const val STATUS_NO_PERMISSION = "no_permission"
        const val STATUS_NO_BACKGROUND_PERMISSION = "no_background_permission"
        const val STATUS_READ_FAILED = "read_failed"
        const val STATUS_NETWORK_ERROR = "network_error"
        const val STATUS_UNAUTHORIZED = "unauthorized"

        /**
         * Compared with WorkManager's runAttemptCount, which counts earlier runs from 0, so runs
         * 0, 1 and 2 retry and the run with count 3 gives up.
         */
        private const val MAX_ATTEMPTS = 3
        /**
         * Used as both the connect timeout and the read timeout, so one request can wait about 40
         * seconds at most.
         */
        private const val TIMEOUT_MS = 20000
    }

    override suspend fun doWork(): Result {
        val store = SyncStore(applicationContext)
        // When sync is disabled, nothing is recorded, so the store keeps the status of the last
        // run.
        if (!store.enabled) return Result.success()
        if (!store.configured()) {
            store.recordRun(STATUS_NOT_CONFIGURED)
            return Result.success()
        }
        if (!SleepReader.available(applicationContext)) {
            store.recordRun(STATUS_UNAVAILABLE)
            return Result.success()
        }

        val client = SleepReader.client(applicationContext)
        // Any exception from the permission query is recorded as unavailable rather than as a
        // permission problem.
        val granted = try {
            SleepReader.granted(client)
        } catch (_: Exception) {
            store.recordRun(STATUS_UNAVAILABLE)
            return Result.success()
        }
        // The sleep permissions are checked first, so a user missing both kinds of permission sees
        // no_permission.
        if (!granted.containsAll(SleepReader.sleepPermissions)) {
            store.recordRun(STATUS_NO_PERMISSION)
            return Result.success()
        }
        if (SleepReader.backgroundPermission !in granted) {
            store.recordRun(STATUS_NO_BACKGROUND_PERMISSION)
            return Result.success()
        }

        val end = Instant.now()
        // For example, days = 7 puts start exactly 7 × 24 hours before end.
        val start = end.minus(store.days.toLong(), ChronoUnit.DAYS)
        val sessions = try {
            SleepReader.read(client, start, end)
        } catch (_: Exception) {
            store.recordRun(STATUS_READ_FAILED)
            return Result.success()
        }
        // An empty read still counts as a successful run with zero counts, and no request is sent.
        if (sessions.length() == 0) {
            store.recordRun(STATUS_OK, upserted = 0, linked = 0)
            return Result.success()
        }

        val body = JSONObject().put("sessions", sessions).toString()
        // The HTTP calls block, so upload runs on the IO dispatcher.
        return withContext(Dispatchers.IO) { upload(store, body) }
    }

    private fun upload(store: SyncStore, body: String): Result {
        // trimEnd stops a base that ends in '/' from producing "//sleep/device-sessions".
        val url = "${store.apiBase.trimEnd('/')}/sleep/device-sessions"
        val first = try {
            postJson(url, store.idToken, body)
        } catch (_: IOException) {
            return retryOrGiveUp(store)
        }
        // After a refresh, a second 401 is handled by the 401 branch below and records
        // unauthorized; tokens are refreshed at most once per run.
        val response = if (first.code == 401) {
            // Token rejected: refresh once and retry.
            if (!refreshTokens(store)) {
                store.recordRun(STATUS_UNAUTHORIZED)
                return Result.success()
            }
            try {
                postJson(url, store.idToken, body)
            } catch (_: IOException) {
                return retryOrGiveUp(store)
            }
        } else {
            first
        }
        return when {
            response.code in 200..299 -> {
                // A 2xx body that is not valid JSON becomes an empty object, so upserted and
                // linked are recorded as 0.
                val json = try {
                    JSONObject(response.body)
                } catch (_: Exception) {
                    JSONObject()
                }
                store.recordRun(
                    STATUS_OK,
                    upserted = json.optInt("upserted", 0),
                    linked = json.optInt("linked", 0)
                )
                Result.success()
            }

            response.code == 401 -> {
                store.recordRun(STATUS_UNAUTHORIZED)
                Result.success()
            }

            // Only 5xx codes are retried; a 404, for example, falls to the else branch and is
            // recorded as "http_404".
            response.code >= 500 -> retryOrGiveUp(store)
            else -> {
                // Other client errors are not retried; record the status code.
                store.recordRun("http_${response.code}")
                Result.success()
            }
        }
    }

    private fun retryOrGiveUp(store: SyncStore): Result {
        return if (runAttemptCount < MAX_ATTEMPTS) {
            Result.retry()
        } else {
            store.recordRun(STATUS_NETWORK_ERROR)
            Result.success()
        }
    }

    /**
     * Holds the status code and the decoded response text, which is empty when the server sends no
     * readable body.
     */
    class HttpResult(val code: Int, val body: String)

    /**
     * Obtains a new id_token (or access_token) with the stored refresh token
     * and saves the returned tokens.
     */
    private fun refreshTokens(store: SyncStore): Boolean {
        /**
         * Returns false when the endpoint, refresh token or client id is missing, on an
         * IOException, on a non-2xx reply, or when no token can be parsed. upload treats false as
         * unauthorized.
         */
        val tokenEndpoint = store.tokenEndpoint
        val refreshToken = store.refreshToken
        if (tokenEndpoint.isEmpty() || refreshToken.isEmpty() || store.clientId.isEmpty()) {
            return false
        }
        val form = "grant_type=refresh_token" +
            "&client_id=${encode(store.clientId)}" +
            "&refresh_token=${encode(refreshToken)}"
        val response = try {
            postForm(tokenEndpoint, form)
        } catch (_: IOException) {
            return false
        }
        if (response.code !in 200..299) return false
        return try {
            val json = JSONObject(response.body)
            // Uses access_token when id_token is missing or empty.
            val newId = json.optString("id_token").ifEmpty { json.optString("access_token") }
            if (newId.isEmpty()) return false
            store.saveTokens(newId, json.optString("refresh_token"))
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun postForm(url: String, body: String): HttpResult {
        return post(
            url = url,
            contentType = "application/x-www-form-urlencoded",
            body = body,
            configure = { }
        )
    }

    private fun postJson(url: String, token: String, body: String): HttpResult {
        return post(
            url = url,
            contentType = "application/json",
            body = body,
            configure = { it.setRequestProperty("Authorization", "Bearer $token") }
        )
    }

    private fun post(
        url: String,
        contentType: String,
        body: String,
        configure: (HttpURLConnection) -> Unit
    ): HttpResult {
        // The connection is opened before the try, so an IOException from openConnection goes
        // straight to the caller, which catches it.
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.setRequestProperty("Accept", "application/json")
            configure(connection)
            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            val code = connection.responseCode
            // Non-2xx responses come from errorStream, which can be null, so the text falls back
            // to "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            HttpResult(code, text)
        } finally {
            // Runs after every request, whether it succeeded or threw, so each call releases its
            // own connection.
            connection.disconnect()
        }
    }

    /**
     * Form-encodes the client id and refresh token so that characters such as '&' or '=' cannot
     * split the form fields.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
