/*
 * Exercises the rest of the bridge and WebView hooks against a backend on line A. This covers
 * external links, camera and mic permission by origin, the file input, call audio routing,
 * immersive mode, lifecycle events, back handling, settings, the badge and secure storage. The
 * page's scripts are checked by replaying them through pageEvents. Runtime permission prompts are
 * answered by answerPermissions, which feeds back the result the system activity would return.
 */
package im.qingyu.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Links, camera and mic, file input, call audio, immersive mode, lifecycle, the rest. */
class NativeJobsTest : AppTest() {
    /**
     * Records how the app answers a WebView permission request. An empty answer means it has not
     * been answered yet.
     */
    class Request(private val from: String, private val res: Array<String>) : PermissionRequest() {
        var answer = ""
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = res
        override fun grant(resources: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    /** Answers the app's pending runtime permission request as the system's permission screen does. */
    private fun answerPermissions(main: MainActivity, granted: Boolean) {
        // The app's permission prompt shows up as an activity started for a result, and its intent
        // names the permissions asked for.
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) names.forEach { shadowOf(main.application).grantPermissions(it) }
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Sends back the names with one result per name, in the shape the system's request
        // activity returns, then idles so the app's callback runs.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, answer)
        idle()
    }

    @Test
    fun externalLinksOpenInTheSystemAndOtherSchemesAreRefused() {
        backend(healthy)
        val main = startApp()
        // Surrounding spaces are trimmed before opening. A javascript: link is refused with a
        // toast, and nothing is started.
        bridge(main).openExternal(" https://example.org/a ")
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)
        bridge(main).openExternal("javascript:alert(1)")
        assertEquals("不支持的链接", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        val client = web(main).webViewClient
        val webView = main.findViewById<WebView>(R.id.webView)
        // A URL on the current line's origin stays in the WebView (false), while another host is
        // handed to the system (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, FakeWebRequest("http://127.0.0.1:8787/chat")))
        assertTrue(client.shouldOverrideUrlLoading(webView, FakeWebRequest("https://example.org/b")))
        assertEquals("https://example.org/b", shadowOf(main).nextStartedActivity.dataString)
        // Port 87870 starts with the text of 8787 yet still opens outside, so the origin check is
        // not a plain prefix match.
        assertTrue(client.shouldOverrideUrlLoading(webView, FakeWebRequest("http://127.0.0.1:87870/x")))
        assertEquals("http://127.0.0.1:87870/x", shadowOf(main).nextStartedActivity.dataString)
    }

    class FakeWebRequest(private val u: String) : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun cameraAndMicAreAskedForTheLinesOwnOriginOnly() {
        backend(healthy)
        val main = startApp()
        val chrome = web(main).webChromeClient
        // A request from another origin is denied without any runtime prompt.
        val foreign = Request("http://127.0.0.1:9999", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(foreign)
        idle()
        assertEquals("deny", foreign.answer)

        val refused = Request("http://127.0.0.1:8787", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(refused)
        idle()
        // The line's own origin triggers a runtime prompt, and refusing it denies the WebView
        // request.
        answerPermissions(main, granted = false)
        assertEquals("deny", refused.answer)

        val own = Request("http://127.0.0.1:8787", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(own)
        idle()
        // The answer stays empty until the prompt for CAMERA and RECORD_AUDIO is answered, and is
        // granted only after that.
        assertEquals("", own.answer)
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toSet())
        answerPermissions(main, granted = true)
        assertEquals("grant", own.answer)
    }

    @Test
    fun fileInputGetsThePickedUriOrNullWhenCancelled() {
        backend(healthy)
        val main = startApp()
        val got = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { got += it }
        val chrome = web(main).webChromeClient
        // Returning true means the app handles the chooser. A picked Uri reaches the callback as a
        // one-element array, and a cancel delivers null.
        assertTrue(chrome.onShowFileChooser(main.findViewById(R.id.webView), callback, null))
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val picked = Uri.parse("content://media/picked/1")
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        chrome.onShowFileChooser(main.findViewById(R.id.webView), callback, null)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(picked), got[0])
        assertNull(got[1])
    }

    @Test
    fun callAudioRoutesToSpeakerOrBluetoothAndRestores() {
        backend(healthy)
        val main = startApp()
        val am = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val bridge = bridge(main)
        bridge.setCallSpeakerOn(true)
        assertTrue(am.isSpeakerphoneOn)
        // SCO being available alone is not enough to route to Bluetooth, so turning the speaker
        // off asks for no permission.
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true) // as phones report, headset or not
        bridge.setCallSpeakerOn(false)
        assertNull(shadowOf(main).lastRequestedPermission)

        @Suppress("DEPRECATION")
        am.isBluetoothA2dpOn = true
        // With A2DP reported on, turning the speaker off asks for BLUETOOTH_CONNECT. Only after it
        // is granted does the app switch to communication mode with SCO on.
        bridge.setCallSpeakerOn(false)
        assertFalse(am.isSpeakerphoneOn)
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(main, granted = true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        @Suppress("DEPRECATION")
        assertTrue(am.isBluetoothScoOn)

        // Ending call audio turns SCO and the speaker off and puts the mode back to normal.
        bridge.setCallAudioActive(false)
        @Suppress("DEPRECATION")
        assertFalse(am.isBluetoothScoOn)
        assertFalse(am.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test
    fun immersiveModeLifecycleBackAndSettings() {
        backend(healthy)
        val main = startApp()
        val bridge = bridge(main)
        web(main).scripts.clear()
        // Each toggle adds or removes the qy-immersive-fs class and fires a resize event. Pause
        // and resume send background and foreground lifecycle events and change isAppInForeground.
        bridge.setImmersiveFullscreen(true)
        bridge.setImmersiveFullscreen(false)
        app!!.pause()
        assertFalse(bridge.isAppInForeground())
        app!!.resume()
        assertTrue(bridge.isAppInForeground())
        assertEquals(
            listOf(
                "add qy-immersive-fs", "resize undefined", "remove qy-immersive-fs", "resize undefined",
                "qy:native:appLifecycle {\"state\":\"background\"}", "qy:native:appLifecycle {\"state\":\"foreground\"}",
            ),
            pageEvents(web(main).scripts),
        )

        // Back goes one step back in the WebView's history when it can, and otherwise moves the
        // task to the back instead of finishing.
        web(main).setCanGoBack(true)
        @Suppress("DEPRECATION")
        main.onBackPressed()
        assertEquals(1, web(main).goBackInvocations)
        web(main).setCanGoBack(false)
        @Suppress("DEPRECATION")
        main.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)

        // Settings opens this app's notification page. The secure store returns null for a missing
        // key and the stored value after a write.
        bridge.openSystemSettings()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("im.qingyu.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        bridge.setBadge(3)
        assertNull(bridge.getSecureItem("token"))
        bridge.setSecureItem("token", "t1")
        assertEquals("t1", bridge.getSecureItem("token"))
    }
}
