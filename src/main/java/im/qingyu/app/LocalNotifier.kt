/*
 * Posts a message notification that the page requests through the bridge. Tapping it opens
 * MainActivity with the conversation id as an extra. The channel has high importance and is
 * created on the first show.
 */
package im.qingyu.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** H5 触发的本地消息通知；点击打开 MainActivity 并带上 conversationId。 */
object LocalNotifier {
    private const val CHANNEL_ID = "qy_messages"
    private const val BASE_ID = 40000

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    fun show(ctx: Context, title: String, body: String, conversationId: String?) {
        ensureChannel(ctx)
        // 同一会话的通知互相覆盖，不同会话各自一条
        val notifyId = BASE_ID + ((conversationId ?: "").hashCode() and 0x0FFF)
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // With SINGLE_TOP, a MainActivity already on top receives the intent instead of a
            // second instance being stacked.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (conversationId != null) putExtra("conversationId", conversationId)
        }
        // Using notifyId as the request code gives each conversation its own PendingIntent, so one
        // conversation's extra is not matched to another's.
        val pi = PendingIntent.getActivity(ctx, notifyId, intent, GallerySaveNotifier.piFlags())
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .build()
        GallerySaveNotifier.post(ctx, notifyId, notif)
    }
}
