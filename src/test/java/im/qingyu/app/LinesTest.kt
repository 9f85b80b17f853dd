/*
 * Tests LineManager with line A answering on 8787 while line B on 8788 never answers. The
 * "qy_lines" preferences hold last_success_id and remote_version and are seeded or read directly.
 * The tests cover rotation from the last good line, manual mode, merging the server's line list
 * and keeping it across a restart, and the bridge calls that report and switch lines.
 */
package im.qingyu.app

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Choosing, refreshing, listing and switching access lines. */
class LinesTest : AppTest() {
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("qy_lines", Context.MODE_PRIVATE)

    @Test
    fun rotationStartsAtTheLastSuccessAndFailsOverToTheHealthyLine() {
        backend(healthy)
        // Seeding B as the last success makes rotation try B first. B does not answer, so A must
        // be chosen and recorded.
        prefs().edit().putString("last_success_id", "local-b").commit()
        startApp()
        assertEquals("local-a", LineManager.current!!.id)
        assertEquals("local-a", prefs().getString("last_success_id", null))
    }

    @Test
    fun manualModeKeepsItsLineAndNoAnswerFallsBackToTheFirstCandidate() {
        backend(healthy)
        // In manual mode the named line is returned as long as it exists. An unknown id such as
        // "missing" ends up on local-a.
        LineManager.setMode("local-b")
        assertEquals("local-b", runBlocking { LineManager.selectBest() }.id)
        LineManager.setMode("missing")
        assertEquals("local-a", runBlocking { LineManager.selectBest() }.id)
        // With the backend down in auto mode, no line answers. The expected result, local-b, is
        // the seeded last success, which is the first candidate.
        server!!.shutdown()
        LineManager.setMode("auto")
        prefs().edit().putString("last_success_id", "local-b").commit()
        assertEquals("local-b", runBlocking { LineManager.selectBest() }.id)
    }

    @Test
    fun remoteLinesAreStoredDedupedByIdAndUsedAfterRestart() {
        // The list overrides local-a (name A2, trailing slashes) and adds remote-x. It also holds
        // a disabled line and a line without an id, and the expected list leaves out both of
        // those.
        backend(
            healthy,
            "/v1/public/access-lines" to json(
                """{"data":{"version":3,"lines":[
                {"id":"local-a","name":"A2","apiBase":"http://127.0.0.1:8787/","wsBase":"ws://127.0.0.1:8787/","webBase":"http://127.0.0.1:8787/web/","priority":15},
                {"id":"remote-x","name":"X","apiBase":"http://127.0.0.1:8789","webBase":"http://127.0.0.1:8789","priority":1},
                {"id":"remote-off","apiBase":"http://127.0.0.1:8789","priority":1,"enabled":false},
                {"name":"no id","apiBase":"http://127.0.0.1:8789"}]}}""",
            ),
        )
        startApp()
        // The stored version shows the fetch has finished. init then reloads the lines the way a
        // restart would.
        idleUntil { prefs().getInt("remote_version", 0) == 3 }
        LineManager.init(RuntimeEnvironment.getApplication())
        val lines = LineManager.allLines()
        // remote-x, at priority 1, sorts ahead of local-a, at priority 15.
        assertEquals(listOf("remote-x", "local-a", "local-b"), lines.map { it.id })
        assertEquals("A2", lines[1].name)
        // The trailing slash of the server's webBase is trimmed.
        assertEquals("http://127.0.0.1:8787/web", lines[1].webBase)
    }

    @Test
    fun bridgeReportsTheLinesAndSwitchesTheLine() {
        backend(healthy)
        val main = startApp()
        val bridge = bridge(main)
        val config = JSONObject(bridge.getRuntimeConfig())
        assertEquals("local-a", config.getString("lineId"))
        // The runtime config reports wsBase without its trailing slash.
        assertEquals("ws://127.0.0.1:8787", config.getString("wsBase"))
        val lines = JSONObject(bridge.getAccessLines())
        assertEquals("auto", lines.getString("selectedId"))
        assertEquals("local-b", lines.getJSONArray("lines").getJSONObject(1).getString("id"))

        web(main).scripts.clear()
        // Switching saves B as the manual mode, reloads the WebView at B's web base and sends
        // exactly one accessLineChanged event with B's addresses.
        bridge.setAccessLine("local-b")
        idleUntil { web(main).lastLoadedUrl == "http://127.0.0.1:8788/" && web(main).scripts.isNotEmpty() }
        assertEquals("local-b", LineManager.mode())
        assertEquals(
            listOf(
                "qy:native:accessLineChanged {\"apiBase\":\"http://127.0.0.1:8788\",\"wsBase\":\"ws://127.0.0.1:8788\"," +
                    "\"webBase\":\"http://127.0.0.1:8788\",\"platform\":\"android\",\"appVersion\":\"1.2.36\"," +
                    "\"lineId\":\"local-b\",\"lineMode\":\"local-b\"}",
            ),
            pageEvents(web(main).scripts),
        )
    }
}
