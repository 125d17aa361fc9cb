// Stand-in for the app's sync server and its sign-in token endpoint: in memory, on 127.0.0.1.
// Run alone: SyncServerKt PORT CLIENT_ID REFRESH_TOKEN.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONObject

class SyncServer(port: Int, private val clientId: String, private var refreshToken: String) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var idToken: String? = null // none is issued before the first refresh
    val sessions = mutableMapOf<String, JSONObject>()
    val apiBase get() = "http://127.0.0.1:${http.address.port}/api"
    val tokenEndpoint get() = "http://127.0.0.1:${http.address.port}/token"

    init {
        http.createContext("/api/sleep/device-sessions") { exchange ->
            if (idToken == null || exchange.requestHeaders.getFirst("Authorization") != "Bearer $idToken") {
                return@createContext exchange.answer(401, JSONObject().put("error", "unauthorized"))
            }
            val list = JSONObject(exchange.requestBody.reader().readText()).getJSONArray("sessions")
            var linked = 0
            for (i in 0 until list.length()) {
                val session = list.getJSONObject(i)
                if (sessions.put(session.getString("id"), session) != null) linked++
            }
            exchange.answer(200, JSONObject().put("upserted", list.length()).put("linked", linked))
        }
        http.createContext("/token") { exchange ->
            val form = exchange.requestBody.reader().readText().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            if (form["grant_type"] != "refresh_token" || form["client_id"] != clientId || form["refresh_token"] != refreshToken) {
                return@createContext exchange.answer(400, JSONObject().put("error", "invalid_grant"))
            }
            idToken = UUID.randomUUID().toString()
            refreshToken = UUID.randomUUID().toString()
            exchange.answer(200, JSONObject().put("id_token", idToken).put("refresh_token", refreshToken))
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun HttpExchange.answer(code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    SyncServer(args[0].toInt(), args[1], args[2])
}
