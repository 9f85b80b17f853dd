package im.qingyu.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android would, under Robolectric, its host here (see README and start.sh):
 * QingyuApp and MainActivity come from the manifest, the line is chosen against the running
 * backend, and what the WebView loaded is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val deadline = System.currentTimeMillis() + 30_000
        while ((web.lastLoadedUrl == null || ShadowDialog.getLatestDialog() == null) &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("line chosen: ${LineManager.current}")
        println("WebView loaded: ${web.lastLoadedUrl}")
        println("update dialog: ${if (ShadowDialog.getLatestDialog()?.isShowing == true) "shown" else "none"}")
    }
}
