// Runs a script of commands through the Tauri host's part: see README.md.
package example

import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.ShadowHealthConnect
import stubs.server.SyncServer

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // The server listens on fixed port 8787 and accepts only this client id and refresh token.
        // It is stopped in finally so the port is freed even when a script line throws.
        val server = SyncServer(8787, "lifetracker-app", "refresh-token-0")
        try {
            val host = Host()
            // The script path comes from the system property script. Each line splits into a
            // command word and the rest, at most two parts.
            File(System.getProperty("script", "example/session.txt")).forEachLine { line ->
                val words = line.trim().split(Regex("\\s+"), limit = 2)
                when {
                    // A blank line splits to one empty word, so it is skipped together with #
                    // comments.
                    words[0].isEmpty() || words[0].startsWith("#") -> Unit
                    words[0] == "sleep" -> {
                        val (start, end) = words[1].split(Regex("\\s+"))
                        // A line of the form sleep START END adds one session to the in-memory
                        // device. Instant.parse throws on anything but ISO-8601 instant text.
                        ShadowHealthConnect.addSleep(Instant.parse(start), Instant.parse(end))
                    }
                    else -> {
                        // Without arguments, "{}" is sent. awaitWork lets any sync that the
                        // command started finish before the next line runs.
                        val answer = host.call(words[0], words.getOrElse(1) { "{}" })
                        host.awaitWork()
                        // A JSONObject answer means the command resolved. Anything else is the
                        // rejection message.
                        println("${words[0]} -> " + if (answer is JSONObject) "resolve $answer" else "reject $answer")
                    }
                }
            }
        } finally {
            server.stop()
        }
    }
}
