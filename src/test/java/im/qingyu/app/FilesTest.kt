package im.qingyu.app

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Opening files, the PDF viewer and saving media to the gallery. */
class FilesTest : AppTest() {
    /**
     * The bytes run 0 to 255 over and over, so any truncation or reordering makes the content
     * check fail.
     */
    private val bytes = ByteArray(2048) { it.toByte() }
    private fun file() = MockResponse().setBody(Buffer().write(bytes))
    private lateinit var main: MainActivity

    private fun start() {
        // Routes match by the first prefix in the list, so "/files/empty" has to come before
        // "/files/". Its bodiless response is what produces "空文件".
        backend(healthy, "/files/empty" to MockResponse(), "/files/" to file(), "/broken" to MockResponse().setResponseCode(500))
        main = startApp()
        // Startup scripts are dropped so that only scripts caused by the test's own actions are
        // searched.
        web(main).scripts.clear()
    }

    /** Calls the bridge, waits for the page's event and returns its detail. */
    private fun call(event: String, action: () -> Unit): String {
        // The script count before the action lets drop(before) look only at what the action added.
        val before = web(main).scripts.size
        action()
        idleUntil { web(main).scripts.drop(before).any { it.contains(event) } }
        // single fails if the event fired zero times or more than once. substringAfter(' ') strips
        // the event type and leaves the JSON detail.
        return pageEvents(web(main).scripts.drop(before)).single { it.startsWith(event) }.substringAfter(' ')
    }

    private fun openFile(payload: String) = call("qy:native:fileOpened") { bridge(main).openFile(payload) }

    private fun notification(id: Int) =
        shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

    private fun title(id: Int) = notification(id).extras.getString("android.title")

    @Test
    fun pdfIsDownloadedOnceAndShownInThePreview() {
        start()
        val url = "http://127.0.0.1:8787/files/a.pdf"
        // The filename holds a parent-path segment, a space and a "?". The expected title
        // "我的_文件_.pdf" shows the "../" removed and the other two characters turned into
        // underscores.
        val payload = """{"id":"f1","url":"$url","filename":"../我的 文件?.pdf","mime":"application/pdf"}"""
        assertEquals("""{"id":"f1","ok":true,"message":""}""", openFile(payload))
        val preview = shadowOf(main).nextStartedActivity
        assertEquals(PdfPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals("我的_文件_.pdf", preview.getStringExtra("title"))
        // The cached file is named with the first 16 hex digits of the URL's SHA-256, then the
        // cleaned name, so the same URL always maps to the same file.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val path = preview.getStringExtra("path")!!
        assertEquals("${hash.take(16)}_我的_文件_.pdf", File(path).name)
        assertArrayEquals(bytes, File(path).readBytes())
        assertEquals("文件已下载", title(FileOpenNotifier.notifyId("f1")))

        // Opening the same URL under id f2 must make no new request and post no notification,
        // because the cached copy is reused.
        val requests = server!!.requestCount
        assertEquals("""{"id":"f2","ok":true,"message":""}""", openFile(payload.replace("f1", "f2")))
        assertEquals(requests, server!!.requestCount)
        assertNull(notification(FileOpenNotifier.notifyId("f2")))
    }

    @Test
    fun otherFilesGoToTheChooserThroughTheFileProvider() {
        start()
        openFile("""{"id":"f3","url":"http://127.0.0.1:8787/files/notes.txt","filename":"notes.txt","mime":"application/octet-stream"}""")
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The payload says application/octet-stream, yet the view intent carries text/plain, so
        // the type comes from the .txt extension.
        assertEquals("text/plain", view.type)
        assertTrue(view.dataString!!, view.dataString!!.startsWith("content://im.qingyu.app.fileprovider/open_files/"))
    }

    @Test
    fun apkWaitsForInstallPermissionThenInstallsOnResume() {
        start()
        // The APK mime makes the download go to the install path despite the .bin name. The answer
        // is ok:false with a hint, and the settings screen for unknown sources is opened.
        val detail = openFile("""{"id":"f4","url":"http://127.0.0.1:8787/files/update.bin","filename":"update.bin","mime":"application/vnd.android.package-archive"}""")
        assertEquals("""{"id":"f4","ok":false,"message":"请允许安装未知应用，返回后将继续安装"}""", detail)
        assertEquals("文件已下载", title(FileOpenNotifier.notifyId("f4")))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivity.action)

        // Resuming without the permission starts nothing. After it is granted, the next resume
        // launches the install of the cached file.
        app!!.pause().resume()
        assertNull(shadowOf(main).nextStartedActivity)
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        app!!.pause().resume()
        val install = shadowOf(main).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.endsWith("_update.bin"))
    }

    @Test
    fun failuresAnswerTheirMessageAndANotificationOnceADownloadStarted() {
        start()
        // An ftp URL is refused with a message. A blank URL and an unparseable payload both answer
        // with an empty message, and the raw payload "{bad" is echoed as the id.
        assertEquals("""{"id":"x1","ok":false,"message":"不支持的地址"}""", openFile("""{"id":"x1","url":"ftp://127.0.0.1/a.pdf","filename":"a.pdf"}"""))
        assertEquals("""{"id":"x2","ok":false,"message":""}""", openFile("""{"id":"x2","url":" ","filename":"a.pdf"}"""))
        assertEquals("""{"id":"{bad","ok":false,"message":""}""", openFile("{bad"))
        assertEquals(
            """{"id":"x3","ok":false,"message":"下载失败 HTTP 404"}""",
            openFile("""{"id":"x3","url":"http://127.0.0.1:8787/missing.pdf","filename":"a.pdf"}"""),
        )
        // A 404 ends the request before any download starts, so no notification is posted. The
        // empty body fails after the download has begun, so it posts a failure notification and
        // shows a toast.
        assertNull(notification(FileOpenNotifier.notifyId("x3")))
        assertEquals(
            """{"id":"x4","ok":false,"message":"空文件"}""",
            openFile("""{"id":"x4","url":"http://127.0.0.1:8787/files/empty","filename":"e.pdf"}"""),
        )
        assertEquals("文件打开失败", title(FileOpenNotifier.notifyId("x4")))
        assertEquals("空文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pdfPreviewShowsItsTitleAndAMissingFileFinishes() {
        // The path points to a file that does not exist. The title must still be shown, and the
        // activity shows a toast and finishes.
        val intent = Intent().putExtra("path", "/nope.pdf").putExtra("title", "a.pdf")
        val preview = Robolectric.buildActivity(PdfPreviewActivity::class.java, intent).setup().get()
        assertEquals("a.pdf", preview.findViewById<TextView>(R.id.pdfTitle).text.toString())
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast())
        assertTrue(preview.isFinishing)
    }

    private fun save(kind: String, collection: android.net.Uri, dir: String) {
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(main.application.contentResolver)
        // Robolectric numbers inserted rows itself: whichever row the save gets writes into out.
        (1..3L).forEach { resolver.registerOutputStream(ContentUris.withAppendedId(collection, it), out) }
        val detail = call("qy:native:mediaSaved") {
            bridge(main).saveToGallery("""{"id":"m-$kind","url":"http://127.0.0.1:8787/files/p","filename":"p.$kind","kind":"$kind"}""")
        }
        assertEquals("""{"id":"m-$kind","ok":true,"message":""}""", detail)
        // The last insert shows which collection and which RELATIVE_PATH the saver chose for this
        // kind.
        val insert = resolver.insertStatements.last()
        assertArrayEquals(bytes, out.toByteArray())
        assertEquals(collection, insert.uri)
        assertEquals("$dir/Qingyu", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("已保存到相册", title(GallerySaveNotifier.notifyId("m-$kind")))
    }

    @Test
    fun imagesAndVideosLandInTheirGalleryCollection() {
        start()
        save("image", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures")
        save("video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies")
        // The payload has no kind and the route answers 500. The error text must reach both the
        // page event and the notification body.
        val failed = call("qy:native:mediaSaved") {
            bridge(main).saveToGallery("""{"id":"m3","url":"http://127.0.0.1:8787/broken","filename":"b.png"}""")
        }
        assertEquals("""{"id":"m3","ok":false,"message":"下载失败 HTTP 500"}""", failed)
        assertEquals("下载失败 HTTP 500", notification(GallerySaveNotifier.notifyId("m3")).extras.getString("android.text"))
    }

    @Test
    fun progressNotificationsShowSizesWithUnits() {
        start()
        val id = GallerySaveNotifier.notifyId("big")
        // 1536 bytes reads as 1.5 KB and 3 × 1024 × 1024 as 3.0 MB, so units step by 1024; 1536 of
        // 3 MB rounds down to 0%.
        GallerySaveNotifier.progress(main, id, "v.mp4", 1536, 3L * 1024 * 1024)
        assertEquals("1.5 KB / 3.0 MB  0%", notification(id).extras.getString("android.text"))
        // A total of 0 means the size is unknown, so the text is only the formatted written count,
        // "512".
        FileOpenNotifier.progress(main, id + 1, "v.mp4", 512, 0)
        assertEquals("512", notification(id + 1).extras.getString("android.text"))
    }
}
