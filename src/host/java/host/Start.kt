/*
 * Replays a file of bridge messages against a single AppHost and prints the replies each one
 * produces. Every non-blank line is posted and followed by a full 3000 ms settle, so background
 * work finishes before the output for that line. The screenshot is taken only at the end, and only
 * when host.png is set and non-empty.
 */
package host

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `./start CALLS [PNG]` runs this under Robolectric. It launches the app, posts each line of CALLS (one
 * JSON message as the web layer posts it to the bridge) and prints every message the bridge sends back, one a line.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = AppHost()
        var printed = 0
        File(System.getProperty("host.calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            host.post(JSONObject(line))
            host.settle()
            // printed counts the replies already shown, so only the ones that arrived after this
            // line's message are printed.
            host.replies.drop(printed).forEach { println(it) }
            printed = host.replies.size
        }
        System.getProperty("host.png")?.takeIf { it.isNotEmpty() }?.let { host.screenshot(File(it)) }
    }
}
