/*
 * Downloads a URL with FileOpener's shared OkHttp client and streams the body into a new
 * MediaStore row, in the video or the image collection depending on kind. From Android Q onward
 * the row is written under Movies/Qingyu or Pictures/Qingyu and marked pending until the copy
 * finishes. If the copy fails after the insert, the row is deleted and the exception rethrown, so
 * no partial entry stays behind. Progress reaches onProgress through FileOpener.copyWithProgress,
 * which is given the body's length.
 */
package im.qingyu.app

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.util.Locale
import okhttp3.Request

/** 下载图片 / 视频并写入系统相册（MediaStore）。必须在后台线程调用。 */
object MediaSaver {
    /** 返回相册中新条目的 Uri；HTTP 失败或写入失败时抛出带信息的异常。 */
    fun save(
        ctx: Context,
        url: String,
        filename: String,
        kind: String,
        onProgress: (done: Long, total: Long) -> Unit,
    ): Uri? {
        val video = kind == "video"
        // A blank filename becomes qingyu-<current millis>.mp4 for video and .jpg otherwise.
        val name = filename.ifBlank { "qingyu-${System.currentTimeMillis()}${if (video) ".mp4" else ".jpg"}" }
        // The extension is the text after the last dot, lowercased; with no dot it is empty. For
        // example, "p.image" gives "image".
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Extensions that MimeTypeMap does not know, such as "image", fall back to video/mp4 or
        // image/jpeg.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: if (video) "video/mp4" else "image/jpeg"
        val req = Request.Builder().url(url).get().build()
        FileOpener.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("下载失败 HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("空文件")
            // contentLength is -1 when the server sends no length, and that value is passed on to
            // the progress callback as it is.
            val total = body.contentLength()
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val dir = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Qingyu")
                    // IS_PENDING = 1 keeps the half-written entry hidden from other apps until the
                    // update after the copy clears it.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            val collection = if (video) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            val resolver = ctx.contentResolver
            // The exceptions thrown in this block carry the message that callers show to the user.
            val uri = resolver.insert(collection, values) ?: throw IllegalStateException("无法写入相册")
            try {
                val out = resolver.openOutputStream(uri) ?: throw IllegalStateException("无法写入相册")
                out.use { FileOpener.copyWithProgress(body.byteStream(), it, total, onProgress) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
            } catch (e: Exception) {
                // Removes the half-written row before rethrowing, so the gallery keeps no broken
                // entry.
                resolver.delete(uri, null, null)
                throw e
            }
            // Returning inside use closes the HTTP response after the copy has finished.
            return uri
        }
    }
}
