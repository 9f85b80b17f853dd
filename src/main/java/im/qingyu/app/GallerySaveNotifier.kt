/*
 * Posts status-bar notifications for saving a file to the gallery. progress() is called repeatedly
 * while the download runs, and success() or failed() ends it. All three take the same notifyId, so
 * the final notification replaces the ongoing progress one in place instead of adding a second
 * one. Each call first makes sure the low-importance channel exists on Android 8+, returns early
 * when notifications are disabled, and posts through post(), which swallows SecurityException. Tap
 * targets come from openApp() and openSaved(), both keyed by notifyId.
 */
package im.qingyu.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** 保存到相册的进度 / 结果通知。
 *  - 下载中：常驻、不可划掉、无声无震的进度通知（有总大小 → 百分比，无总大小 → 已下载字节）。
 *  - 完成：自动消失，成功 → 提示保存成功并可点开查看；失败 → 提示保存失败。 */
object GallerySaveNotifier {
    private const val CHANNEL_ID = "qy_gallery_save"
    private const val CHANNEL_NAME = ""
    /**
     * Base of the id range; notifyId adds at most 0x0FFF, so ids fall in 41000..45095.
     */
    private const val BASE_ID = 41000

    /** 同一次保存的进度通知 id —— 由 saveId 哈希而来，让多个并发保存各自独立。 */
    fun notifyId(saveId: String): Int = BASE_ID + (saveId.hashCode() and 0x0FFF)

    /**
     * Does nothing below Android 8, where channels do not exist. An existing channel is never
     * recreated, and the app cannot change a channel's importance or sound after creation, so
     * edits to those settings here only reach fresh installs.
     */
    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
            description = "保存图片和视频到相册的进度"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        mgr.createNotificationChannel(channel)
    }

    /** 下载中进度：写状态栏常驻、不可划掉的进度条 */
    fun progress(ctx: Context, notifyId: Int, filename: String, written: Long, total: Long) {
        ensureChannel(ctx)
        if (!canNotify(ctx)) return
        // A total of zero or less means the size is unknown: the bar becomes indeterminate and
        // only the written bytes are shown.
        val unknown = total <= 0
        // Example: written 512 and total 2048 give 51200 / 2048 = 25; coerceIn caps the value at
        // 100 if written overshoots total.
        val pct = if (unknown) 0 else ((written * 100) / total).toInt().coerceIn(0, 100)
        val text = if (unknown) formatBytes(written) else "${formatBytes(written)} / ${formatBytes(total)}  $pct%"
        // Ongoing plus only-alert-once lets this be reposted on every progress update without
        // sound or a repeated alert, and the user can't swipe it away while saving.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在保存到相册")
            .setContentText(text)
            .setSubText(filename)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, pct, unknown)
            .setContentIntent(openApp(ctx, notifyId))
            .build()
        post(ctx, notifyId, notif)
    }

    /** 保存成功：提示，点击可打开查看；不常驻、可划掉 */
    fun success(ctx: Context, notifyId: Int, filename: String, uri: Uri?) {
        ensureChannel(ctx)
        if (!canNotify(ctx)) return
        // Posted under the same id as the progress notification; setProgress(0, 0, false) removes
        // the bar and setOngoing(false) makes the replaced notification dismissible.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("已保存到相册")
            .setContentText(filename)
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setProgress(0, 0, false)
            .setContentIntent(openSaved(ctx, notifyId, uri))
            .build()
        post(ctx, notifyId, notif)
    }

    /** 保存失败：提示，点击返回应用 */
    fun failed(ctx: Context, notifyId: Int, filename: String, message: String) {
        ensureChannel(ctx)
        if (!canNotify(ctx)) return
        // A blank message falls back to the filename as the body, and the filename is also shown
        // as subtext.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("")
            .setContentText(if (message.isBlank()) filename else message)
            .setSubText(filename)
            .setOngoing(false)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setProgress(0, 0, false)
            .setContentIntent(openApp(ctx, notifyId))
            .build()
        post(ctx, notifyId, notif)
    }

    /** 点击进度 / 失败通知：回到应用 */
    internal fun openApp(ctx: Context, notifyId: Int): PendingIntent {
        // NEW_TASK is needed because the intent starts from outside an activity; SINGLE_TOP reuses
        // MainActivity when it is already on top.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using notifyId as the request code keeps each save's PendingIntent separate, because
        // otherwise equal intents to the same activity would share one.
        return PendingIntent.getActivity(ctx, notifyId, intent, piFlags())
    }

    /** 点击成功通知：用能处理该文件的应用打开刚保存的文件（content uri） */
    private fun openSaved(ctx: Context, notifyId: Int, uri: Uri?): PendingIntent {
        if (uri != null) {
            val view = Intent(Intent.ACTION_VIEW).apply {
                val mime = ctx.contentResolver.getType(uri) ?: "*/*"
                setDataAndType(uri, mime)
                // The read-uri grant lets the viewing app open the content uri without its own
                // storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // 确认有应用能处理该 intent，否则回到应用
            if (view.resolveActivity(ctx.packageManager) != null) {
                return PendingIntent.getActivity(ctx, notifyId, view, piFlags())
            }
        }
        // Reached when uri is null or when no installed app can handle the view intent.
        return openApp(ctx, notifyId)
    }

    /**
     * UPDATE_CURRENT refreshes an existing PendingIntent with the same request code; IMMUTABLE is
     * required for PendingIntents on Android 12 and later.
     */
    internal fun piFlags(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    internal fun canNotify(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    internal fun post(ctx: Context, id: Int, notif: Notification) {
        try {
            NotificationManagerCompat.from(ctx).notify(id, notif)
        } catch (_: SecurityException) {
            // 通知权限缺失 —— 静默忽略
        }
    }

    /**
     * Uses binary units with one decimal; values under 1024 are returned as a bare number with no
     * unit. Example: 1536 gives 1.5 KB and 5242880 gives 5.0 MB. String.format uses the default
     * locale, so the decimal separator can vary.
     */
    internal fun formatBytes(n: Long): String {
        if (n < 1024) return "$n"
        val kb = n / 1024.0
        if (kb < 1024) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.1f MB", mb)
        return String.format("%.1f GB", mb / 1024.0)
    }
}
