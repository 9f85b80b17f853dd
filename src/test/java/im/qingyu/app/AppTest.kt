package im.qingyu.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app hands the page, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Robolectric has no WebView provider: parse the chooser's result as the system WebView does. */
@Implements(WebChromeClient.FileChooserParams::class)
class ParseChooserResult {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}

/**
 * Starts the app as Android does, against a backend on line A of bootstrap_lines.json
 * (127.0.0.1:8787); line B (127.0.0.1:8788) never answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, ParseChooserResult::class])
abstract class AppTest {
    var server: MockWebServer? = null
    var app: ActivityController<MainActivity>? = null

    fun backend(vararg routes: Pair<String, MockResponse>): MockWebServer = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes.firstOrNull { r -> request.path!!.startsWith(r.first) }?.second
                    ?: MockResponse().setResponseCode(404)
        }
        it.start(InetAddress.getByName("127.0.0.1"), 8787)
        server = it
    }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    val healthy = "/v1/health" to json("{}")

    fun startApp(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        app = c
        idleUntil { web(c.get()).lastLoadedUrl != null }
        return c.get()
    }

    fun web(a: MainActivity): RecordingWebView = Shadow.extract(a.findViewById<WebView>(R.id.webView))

    fun bridge(a: MainActivity) = web(a).getJavascriptInterface("QingyuBridge") as QingyuJsBridge

    /** The page has loaded: the WebView calls its client back as a browser would. */
    fun pageFinished(a: MainActivity) {
        web(a).webViewClient.onPageFinished(a.findViewById(R.id.webView), web(a).lastLoadedUrl)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    /**
     * Runs the scripts in Rhino against a bare page, which fails on a script that does not parse,
     * and returns what they did: "type detailJson" per event, "add/remove class" per class change.
     */
    fun pageEvents(scripts: List<String>): List<String> {
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            val scope = cx.initStandardObjects()
            cx.evaluateString(scope, """
                var events = [];
                var window = { dispatchEvent: function (e) { events.push(e.type + ' ' + JSON.stringify(e.detail)); } };
                var classList = { add: function (c) { events.push('add ' + c); }, remove: function (c) { events.push('remove ' + c); } };
                var document = { documentElement: { classList: classList } };
                function CustomEvent(type, init) { this.type = type; this.detail = init.detail; }
                function Event(type) { this.type = type; }
            """, "page", 1, null)
            scripts.forEach { cx.evaluateString(scope, it, "native", 1, null) }
            return (scope.get("events", scope) as NativeArray).map { it.toString() }
        } finally {
            Context.exit()
        }
    }

    @After
    fun stop() {
        app?.pause()?.stop()?.destroy()
        idle()
        server?.shutdown()
        MainActivity.pendingConversationIdFromPush = null
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        // FileProvider keeps its roots in a static cache; every test has new data folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
}
