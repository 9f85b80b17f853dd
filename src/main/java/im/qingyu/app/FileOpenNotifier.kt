/*
 * Shows the status of downloading and opening a chat file as notifications. The channel is created
 * on demand. Progress, success and failure each build on one shared builder and post under the
 * caller's id, so each later state replaces the one before it. Callers get that id from notifyId,
 * keyed by the open request's id. GallerySaveNotifier supplies byte formatting, the tap intent and
 * the permission check, and does the actual posting.
 */
package im.qingyu.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/** 打开聊天文件时的下载进度 / 结果通知，与 [GallerySaveNotifier] 同样的形态。 */
object FileOpenNotifier {
    private const val CHANNEL_ID = "qy_file_open"
    /**
     * notifyId keeps only the low 12 bits of the hash (0 to 4095), so ids fall between 42000 and
     * 46095, and requests whose hashes share those bits share one notification.
     */
    private const val BASE_ID = 42000

    /** 同一次打开的进度通知 id —— 由 id（或文件名）哈希而来。 */
    fun notifyId(openId: String): Int = BASE_ID + (openId.hashCode() and 0x0FFF)

    /**
     * Notification channels exist only from Android O onward. It also returns early once the
     * channel is registered, so repeated calls from post do nothing.
     */
    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "文件下载", NotificationManager.IMPORTANCE_LOW).apply {
            description = "下载并打开聊天文件的进度"
            // The channel stays quiet: no sound, no vibration and no launcher badge.
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        mgr.createNotificationChannel(channel)
    }

    /** 下载中进度：常驻、不可划掉 */
    fun progress(ctx: Context, notifyId: Int, filename: String, written: Long, total: Long) {
        // A total of zero or below means the size is unknown; OkHttp reports that as -1. In that
        // case the bar is indeterminate and the text shows only the bytes written.
        val unknown = total <= 0
        // The multiplication stays in Long before dividing. For example, 1536 of 3 MB gives 153600
        // / 3145728 = 0%, and coerceIn caps the value at 100 if more arrives than announced.
        val pct = if (unknown) 0 else ((written * 100) / total).toInt().coerceIn(0, 100)
        val text = if (unknown) GallerySaveNotifier.formatBytes(written)
        else "${GallerySaveNotifier.formatBytes(written)} / ${GallerySaveNotifier.formatBytes(total)}  $pct%"
        // Every update reuses notifyId and alerts only once, so repeated calls refresh one silent,
        // ongoing entry.
        post(ctx, notifyId, builder(ctx, notifyId, android.R.drawable.stat_sys_download, "正在下载文件", text)
            .setSubText(filename)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setProgress(100, pct, unknown)
            .build())
    }

    /** 下载完成并已打开 */
    fun success(ctx: Context, notifyId: Int, filename: String) {
        post(ctx, notifyId, builder(ctx, notifyId, android.R.drawable.stat_sys_download_done, "文件已下载", filename)
            .setAutoCancel(true)
            .build())
    }

    /** 下载或打开失败 */
    fun failed(ctx: Context, notifyId: Int, filename: String, message: String) {
        // A blank error message falls back to showing the filename as the text.
        post(ctx, notifyId, builder(ctx, notifyId, android.R.drawable.stat_notify_error, "文件打开失败", message.ifBlank { filename })
            .setSubText(filename)
            .setAutoCancel(true)
            .build())
    }

    /** 点击通知回到应用 */
    private fun builder(ctx: Context, notifyId: Int, icon: Int, title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(GallerySaveNotifier.openApp(ctx, notifyId))

    /**
     * The channel is ensured before posting, so the builder's channel id exists on O and later.
     */
    private fun post(ctx: Context, id: Int, notif: Notification) {
        ensureChannel(ctx)
        // If notifications are not allowed, nothing is posted and no error is raised.
        if (!GallerySaveNotifier.canNotify(ctx)) return
        GallerySaveNotifier.post(ctx, id, notif)
    }
}
