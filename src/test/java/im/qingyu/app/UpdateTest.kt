/*
 * Tests AppUpdateChecker: the check request, the offer dialog, and the download that waits for
 * install permission before the install screen opens. Also covered are a failed download, "later"
 * hiding optional offers for the session but not forced ones, and how checkBlocking parses
 * answers. update() builds a check answer, and dialog() reads the newest dialog Robolectric has
 * seen.
 */
package im.qingyu.app

import android.content.DialogInterface
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The in-app update. */
class UpdateTest : AppTest() {
    /**
     * Defaults to code 58, one above the 57 the app reports. The title is empty and the changelog
     * is padded, so the tests can show how each is treated.
     */
    private fun update(code: Int = 58, url: String = "http://127.0.0.1:8787/files/q.apk", force: Boolean = false) = json(
        """{"data":{"updateAvailable":true,"forceUpdate":$force,"latestVersionCode":$code,"latestVersionName":"1.2.37",
        "downloadUrl":"$url","title":"","changelog":" 修复问题 "}}""",
    )

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun newerVersionIsDownloadedAndInstalledOnceAllowed() {
        backend(healthy, "/v1/public/app-update" to update(), "/files/q.apk" to MockResponse().setBody("apk-bytes"))
        val main = startApp()
        idleUntil { dialog() != null }
        // The check carries platform=android and the app's versionCode 57.
        assertEquals("/v1/public/app-update?platform=android&versionCode=57", server!!.takeRequestFor("/v1/public/app-update"))
        val dialog = dialog()!!
        // The empty title from the answer becomes 发现新版本.
        assertEquals("发现新版本", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The message is "最新版本 <name>", a blank line, then the trimmed changelog.
        assertEquals("最新版本 1.2.37\n\n修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        // Without install permission, the finished download first opens the unknown-sources
        // settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivity.action)
        // Passes only if the newest dialog is still the offer or is no longer showing. A null
        // newest dialog would throw instead.
        assertFalse(dialog().let { it != dialog && it!!.isShowing })
        app!!.pause().resume()
        // Resuming while permission is still missing starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)

        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        app!!.pause().resume()
        val install = shadowOf(main).nextStartedActivity
        // Once installs are allowed, the next resume opens the downloaded file through the
        // FileProvider with the APK MIME type.
        assertEquals("content://im.qingyu.app.fileprovider/updates/qingyu-update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        app!!.pause().resume()
        // A further resume does not start the install again.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Skips requests whose path lacks the prefix. takeRequest waits for more, so this blocks until
     * a matching request arrives.
     */
    private fun okhttp3.mockwebserver.MockWebServer.takeRequestFor(prefix: String): String {
        while (true) takeRequest().path!!.let { if (it.startsWith(prefix)) return it }
    }

    @Test
    fun failedDownloadClosesTheProgressAndSaysSo() {
        // This path is not served, and the test expects the download to fail with HTTP 404.
        backend(healthy, "/v1/public/app-update" to update(url = "http://127.0.0.1:8787/missing.apk"))
        val main = startApp()
        idleUntil { dialog() != null }
        val offer = dialog()!!
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val progress = dialog()!!
        // The download shows its own progress dialog, separate from the offer.
        assertTrue(progress !== offer)
        idleUntil { ShadowToast.getTextOfLatestToast() == "下载失败：HTTP 404" }
        assertFalse(progress.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun laterHidesAnOptionalUpdateForTheSessionButNotAForcedOne() {
        backend(healthy)
        val main = startApp()
        // Positional fields: available, not forced, code 60, name, URL, title, empty changelog.
        val optional = AppUpdateChecker.Result(true, false, 60, "1.3.0", "http://127.0.0.1:8787/q.apk", "发现新版本", "")
        AppUpdateChecker.maybeShow(main, optional)
        idle()
        val offer = dialog()!!
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        AppUpdateChecker.maybeShow(main, optional)
        idle()
        // Newest dialog is still the dismissed offer, so the second optional offer showed nothing.
        assertTrue(dialog() === offer)

        AppUpdateChecker.maybeShow(main, optional.copy(forceUpdate = true))
        idle()
        val forced = dialog()!!
        assertTrue(forced !== offer && forced.isShowing)
        // A forced offer ignores "later", has no visible negative button, and stays open on back.
        assertFalse(forced.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        forced.onBackPressed()
        assertTrue(forced.isShowing)
    }

    @Test
    fun checkParsesTheAnswerAndFallsBackToNothing() {
        backend(
            healthy,
            "/a/v1/public/app-update" to update(),
            "/none/v1/public/app-update" to json("""{"data":{"updateAvailable":false}}"""),
            "/blank/v1/public/app-update" to update(url = ""),
            "/bad/v1/public/app-update" to json("<html>"),
            "/nodata/v1/public/app-update" to json("{}"),
        )
        // Base "/a/" with a trailing slash still reaches "/a/v1/public/app-update". The result
        // keeps the changelog untrimmed and fills the empty title.
        val result = AppUpdateChecker.checkBlocking("http://127.0.0.1:8787/a/", 57)!!
        assertEquals(AppUpdateChecker.Result(true, false, 58, "1.2.37", "http://127.0.0.1:8787/files/q.apk", "发现新版本", " 修复问题 "), result)
        // An unrouted path, a non-JSON body, a body without data, and another port each give null.
        assertNull(AppUpdateChecker.checkBlocking("http://127.0.0.1:8787/err", 57))
        assertNull(AppUpdateChecker.checkBlocking("http://127.0.0.1:8787/bad", 57))
        assertNull(AppUpdateChecker.checkBlocking("http://127.0.0.1:8787/nodata", 57))
        assertNull(AppUpdateChecker.checkBlocking("http://127.0.0.1:8788", 57))

        val main = startApp()
        // "none" has updateAvailable false and "blank" has an empty downloadUrl. Neither, nor a
        // null result, shows a dialog.
        for (base in listOf("none", "blank")) {
            AppUpdateChecker.maybeShow(main, AppUpdateChecker.checkBlocking("http://127.0.0.1:8787/$base", 57))
        }
        AppUpdateChecker.maybeShow(main, null)
        idle()
        assertNull(dialog())
    }
}
