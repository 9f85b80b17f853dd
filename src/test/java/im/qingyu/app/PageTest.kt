package im.qingyu.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the page gets when it has loaded, and conversations opened from outside. */
class PageTest : AppTest() {
    /**
     * Keeps only the page events that open a conversation, so the runtime and token events do not
     * disturb the list comparisons.
     */
    private fun opened(main: MainActivity) =
        pageEvents(web(main).scripts).filter { it.startsWith("qy:native:pushNotificationOpened") }

    @Test
    fun loadedPageGetsTheRuntimeAndTheDeepLinkedConversation() {
        backend(healthy)
        val main = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("qingyu://chat?conversationId=42")))
        // Nothing is sent before the page has finished loading, even though the deep link came
        // with the start intent.
        assertTrue(opened(main).isEmpty())
        pageFinished(main)
        // The whole JSON string must match exactly, so key order and the version 1.2.36 are part
        // of what is checked.
        val runtime = "{\"apiBase\":\"http://127.0.0.1:8787\",\"wsBase\":\"ws://127.0.0.1:8787\"," +
            "\"webBase\":\"http://127.0.0.1:8787\",\"platform\":\"android\",\"appVersion\":\"1.2.36\"," +
            "\"lineId\":\"local-a\",\"lineMode\":\"auto\"}"
        val events = pageEvents(web(main).scripts)
        assertTrue(events.toString(), events.contains("qy:native:accessLineChanged $runtime"))
        // The digits-only id "42" arrives as the number 42, not the string "42".
        assertEquals(listOf("qy:native:pushNotificationOpened {\"conversationId\":42}"), opened(main))
    }

    @Test
    fun conversationFromAnExtraOrANewIntentIsQuotedUnlessDigits() {
        backend(healthy)
        // The extra holds an apostrophe and a double quote. In the expected event only the double
        // quote is escaped.
        val main = startApp(Intent(Intent.ACTION_MAIN).putExtra("conversationId", "c'1\""))
        pageFinished(main)
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat?conversationId=9")))
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("qingyu://chat?conversationId=7")))
        idle()
        assertEquals(
            listOf(
                "qy:native:pushNotificationOpened {\"conversationId\":\"c'1\\\"\"}",
                "qy:native:pushNotificationOpened {\"conversationId\":7}",
            ),
            opened(main),
        )
    }
}
