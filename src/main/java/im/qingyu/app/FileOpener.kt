/*
 * Downloads an http or https file into a per-URL cache in app-private storage, then hands it to a
 * viewer: the package installer for APKs, the app's PDF preview activity for PDFs, and an
 * ACTION_VIEW chooser for everything else. open drives the whole path on a background thread: it
 * cleans the name, picks a MIME type, reuses or downloads the cached file, then calls openLocal.
 * Each activity start goes through startOnMain, which runs it on the main thread and blocks the
 * caller until it finishes. When install permission is missing, the APK path is parked in shared
 * preferences, and onActivityResumed resumes the install later.
 */
package im.qingyu.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 下载聊天文件并用系统应用打开
 * - APK：安装包，触发系统安装
 * - PDF：内置预览
 * - 其他：ACTION_VIEW
 */
object FileOpener {
    /**
     * Shared preferences file that carries the pending APK path from installApk to
     * onActivityResumed.
     */
    private const val PREFS = "qy_file_open"
    private const val KEY_PENDING_APK = "pending_chat_apk"
    private const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * One shared client; the ten-minute read timeout lets large attachments stream slowly, and
     * redirects are followed between HTTP and HTTPS.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * 下载后打开；返回 true 表示命中缓存。
     * 必须在后台线程调用；内部会切到主线程启动 Activity/安装器。
     */
    fun open(
        context: Context,
        url: String,
        filename: String,
        mimeHint: String?,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): Boolean {
        // Only absolute http/https URLs pass; anything else fails before any disk work.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw IllegalArgumentException("不支持的地址")
        }
        val safeName = safeName(filename)
        val mime = guessMime(safeName, mimeHint)
        val dir = File(context.filesDir, "open_files").apply { mkdirs() }
        // The cache name comes from the URL plus the cleaned name, so repeating the same URL and
        // name reuses the file.
        val dest = cacheFile(dir, url, safeName)
        // A zero-length file does not count as cached and is downloaded again.
        val cached = dest.isFile && dest.length() > 0
        if (!cached) {
            downloadTo(dest, url, onProgress)
        }
        if (!dest.isFile || dest.length() <= 0L) {
            throw IllegalStateException("空文件")
        }
        openLocal(context, dest, safeName, mime)
        return cached
    }

    /** Activity onResume：从系统设置返回后继续安装 APK */
    fun onActivityResumed(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = prefs.getString(KEY_PENDING_APK, null) ?: return
        // If the user returned without granting permission, the path stays stored so a later
        // resume can try again.
        if (!canInstallPackages(activity)) return
        val apk = File(path)
        if (!apk.isFile || apk.length() <= 0L) {
            prefs.edit().remove(KEY_PENDING_APK).apply()
            return
        }
        // The key is cleared before launching, so an installer launch that throws is not retried
        // on every resume.
        prefs.edit().remove(KEY_PENDING_APK).apply()
        launchInstall(activity, apk)
    }

    private fun downloadTo(dest: File, url: String, onProgress: (Long, Long) -> Unit) {
        // Bytes go to a ".part" sibling and move to dest only after a non-empty download, so open
        // never treats a partial file as a cache hit.
        val tmp = File(dest.path + ".part")
        if (tmp.exists() && !tmp.delete()) {
            throw IllegalStateException("无法清理未完成的下载")
        }
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "QingyuApp/${BuildConfig.VERSION_NAME}")
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("下载失败 HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("空文件")
            // contentLength is -1 when the server sends no length, and that -1 is passed on as
            // total to every progress call.
            val total = body.contentLength()
            onProgress(0L, total)
            tmp.outputStream().use { out ->
                copyWithProgress(body.byteStream(), out, total, onProgress)
            }
        }
        if (!tmp.isFile || tmp.length() <= 0L) {
            tmp.delete()
            throw IllegalStateException("空文件")
        }
        if (dest.exists()) dest.delete()
        // If the rename fails, the data is copied over instead and the part file is removed.
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    private fun openLocal(context: Context, dest: File, safeName: String, mime: String) {
        // The APK check comes first, so an APK name wins over any other MIME type.
        if (isApk(safeName, mime)) {
            installApk(context, dest)
            return
        }
        // PDFs are matched by MIME or extension and passed to the preview activity as an absolute
        // path, not a content URI.
        if (mime == "application/pdf" || safeName.endsWith(".pdf", ignoreCase = true)) {
            startOnMain(context) {
                val intent = Intent(context, PdfPreviewActivity::class.java).apply {
                    putExtra(PdfPreviewActivity.EXTRA_PATH, dest.absolutePath)
                    putExtra(PdfPreviewActivity.EXTRA_TITLE, safeName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            return
        }
        // Other types are exposed through the app's FileProvider under the authority packageName +
        // ".fileprovider".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dest)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Read access is granted to each resolved handler by package, on top of the flag carried
        // by the intent.
        grantUriToHandlers(context, uri, view)
        // An exception from startActivity is rethrown on this thread by startOnMain and reported
        // as no app being able to open the file.
        try {
            startOnMain(context) {
                context.startActivity(
                    Intent.createChooser(view, "打开文件").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } catch (_: Exception) {
            throw IllegalStateException("没有可打开此文件的应用")
        }
    }

    private fun cacheFile(dir: File, url: String, safeName: String): File {
        // The SHA-256 of the URL is hex-encoded and cut to 16 characters (the first 8 bytes), so
        // report.pdf is stored as <16 hex>_report.pdf.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        val hash = digest.joinToString("") { "%02x".format(it) }.take(16)
        return File(dir, "${hash}_$safeName")
    }

    private fun isApk(name: String, mime: String): Boolean {
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device locale.
        val m = mime.lowercase(Locale.ROOT)
        return name.endsWith(".apk", ignoreCase = true) ||
            m == APK_MIME ||
            m.endsWith("package-archive")
    }

    private fun canInstallPackages(context: Context): Boolean {
        // Before API 26 there is no per-app unknown-sources permission, so installing is treated
        // as allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else true
    }

    private fun installApk(context: Context, apkFile: File) {
        if (canInstallPackages(context)) {
            launchInstall(context, apkFile)
            return
        }
        // The path is stored before opening settings, so onActivityResumed can finish the install
        // when the user comes back.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_APK, apkFile.absolutePath)
            .apply()
        val settings = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startOnMain(context) {
            context.startActivity(settings)
        }
        // Throws after opening settings so the caller can show the message; the install itself
        // continues in onActivityResumed.
        throw IllegalStateException("请允许安装未知应用，返回后将继续安装")
    }

    private fun launchInstall(context: Context, apkFile: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        grantUriToHandlers(context, uri, intent)
        try {
            startOnMain(context) {
                context.startActivity(intent)
            }
        } catch (_: Exception) {
            throw IllegalStateException("无法打开安装器")
        }
    }

    private fun grantUriToHandlers(context: Context, uri: Uri, intent: Intent) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // MATCH_DEFAULT_ONLY lists only the activities that could receive this implicit intent.
        val handlers = context.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        for (ri in handlers) {
            context.grantUriPermission(ri.activityInfo.packageName, uri, flags)
        }
        // Two fixed installer package names are also granted; a failure, such as for a package
        // that is not present, is ignored.
        for (pkg in listOf(
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
        )) {
            try {
                context.grantUriPermission(pkg, uri, flags)
            } catch (_: Exception) {
            }
        }
    }

    internal fun copyWithProgress(
        input: InputStream,
        output: OutputStream,
        total: Long,
        onProgress: (Long, Long) -> Unit,
    ): Long {
        val buf = ByteArray(65536)
        var written = 0L
        var lastEmit = 0L
        var lastPct = -1
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            written += n
            val now = SystemClock.elapsedRealtime()
            // Example: total 2,000,000 and written 655,360 gives 32. With an unknown total pct
            // stays -1, so only the 250 ms timer triggers calls.
            val pct = if (total > 0) ((written * 100L) / total).toInt() else -1
            // A progress call fires when 250 ms have passed or the whole percentage has changed
            // since the last call.
            if (now - lastEmit >= 250L || pct != lastPct) {
                lastEmit = now
                lastPct = pct
                onProgress(written, total)
            }
        }
        // A final call always reports the full count, even if the last chunk was held back by the
        // throttle.
        onProgress(written, total)
        return written
    }

    private fun startOnMain(context: Context, block: () -> Unit) {
        // On the main thread already, the block runs inline, and any exception propagates
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        // err is set on the main thread and read after await; the latch's countDown/await pairing
        // makes the write visible here.
        var err: Throwable? = null
        val latch = CountDownLatch(1)
        val runnable = Runnable {
            try {
                block()
            } catch (t: Throwable) {
                err = t
            } finally {
                latch.countDown()
            }
        }
        // A finishing activity still gets the block run through a main-looper Handler.
        when (context) {
            is Activity -> if (!context.isFinishing) context.runOnUiThread(runnable) else Handler(Looper.getMainLooper()).post(runnable)
            else -> Handler(Looper.getMainLooper()).post(runnable)
        }
        // The caller waits at most 8 seconds; on timeout the block may still run later on the main
        // thread.
        if (!latch.await(8, TimeUnit.SECONDS)) {
            throw IllegalStateException("打开超时")
        }
        // Rethrows the main thread's exception here, so the try/catch blocks in openLocal and
        // launchInstall see it.
        err?.let { throw it }
    }

    private fun safeName(name: String): String {
        // Drops any directory part on either separator, so "a/b\\c.txt" becomes "c.txt".
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // Each run of characters outside word characters, dot, hyphen and CJK ideographs becomes
        // one underscore: "my report (1).pdf" becomes "my_report_1_.pdf".
        val cleaned = base.replace(Regex("""[^\w.\-\u4e00-\u9fff]+"""), "_")
        // A blank result falls back to a timestamped name so the cache file still has a name.
        val out = if (cleaned.isBlank()) "file-${System.currentTimeMillis()}" else cleaned
        // The name is capped at 180 characters; the 16-character hash prefix and underscore are
        // added on top.
        return if (out.length > 180) out.take(180) else out
    }

    private fun guessMime(name: String, hint: String?): String {
        // The extension is the text after the last dot, or empty when there is no dot.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext == "apk") return APK_MIME
        // Precedence: APK extension, then any package-archive hint, then a specific hint; generic
        // octet-stream hints fall through to extension lookup.
        hint?.trim()?.let {
            if (it.contains("package-archive", ignoreCase = true)) return APK_MIME
            if (it.isNotBlank() && it != "application/octet-stream" && it != "binary/octet-stream") {
                return it
            }
        }
        val fromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        if (!fromExt.isNullOrBlank()) return fromExt
        // Covers pdf when MimeTypeMap has no entry for it.
        if (ext == "pdf") return "application/pdf"
        return "application/octet-stream"
    }
}
