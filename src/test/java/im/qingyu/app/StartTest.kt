/*
 * Starting with a healthy backend selects line local-a and loads its base URL with a trailing
 * slash.
 */
package im.qingyu.app

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startChoosesTheHealthyLineAndLoadsItsPage() {
        backend(healthy)
        val main = startApp()
        assertEquals("local-a", LineManager.current!!.id)
        assertEquals("http://127.0.0.1:8787/", web(main).lastLoadedUrl)
    }
}
