/*
 * Receives callbacks from the Getui push SDK service and forwards two kinds to PushRegistrar: a
 * new client id, and a conversation id taken from pass-through or clicked-notification payloads.
 * The other callbacks only log or do nothing.
 */
package im.qingyu.app

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import org.json.JSONObject

/**
 * 个推 Intent 服务：CID、在线状态、透传/通知点击
 */
class QingyuGtIntentService : GTIntentService() {

    companion object {
        private const val TAG = "QingyuGtIntent"
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) { /* no-op */ }

    override fun onReceiveClientId(context: Context?, clientid: String?) {
        // Blank ids are ignored, so a stored CID is never overwritten with an empty one.
        if (clientid.isNullOrBlank()) return
        Log.i(TAG, "onReceiveClientId len=${clientid.length}")
        PushRegistrar.onClientId(context ?: applicationContext, clientid)
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        Log.d(TAG, "online=$online")
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) { /* no-op */ }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        // The pass-through payload arrives as bytes and is decoded as UTF-8. Any such message
        // containing a conversation id is handled the same way as a notification tap.
        val raw = msg?.payload?.let { String(it, Charsets.UTF_8) } ?: return
        Log.d(TAG, "transmit payload=$raw")
        extractConversationId(raw)?.let { PushRegistrar.onNotificationOpened(it) }
    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) { /* no-op */ }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
        val payload = msg?.payload ?: return
        extractConversationId(payload)?.let { PushRegistrar.onNotificationOpened(it) }
    }

    /**
     * Accepts a top-level conversationId, or one nested in a "payload" field that holds a JSON
     * object string; for example, {"payload":"{\"conversationId\":\"c1\"}"} gives "c1". Blank ids,
     * non-JSON input and any other shape yield null.
     */
    private fun extractConversationId(raw: String): String? {
        return try {
            val o = JSONObject(raw)
            when {
                o.has("conversationId") -> o.optString("conversationId").takeIf { it.isNotBlank() }
                o.has("payload") -> {
                    val inner = o.optString("payload")
                    if (inner.startsWith("{")) {
                        JSONObject(inner).optString("conversationId").takeIf { it.isNotBlank() }
                    } else null
                }
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }
}
