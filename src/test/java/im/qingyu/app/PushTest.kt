/*
 * Tests push registration through the page bridge, the push SDK's callbacks on
 * QingyuGtIntentService, and local notifications. They share state through the "qy_push"
 * preferences: getui_cid, getui_app_id, getui_app_secret and privacy_accepted. A client id or a
 * conversation that arrives before the app starts is kept there and reaches the page after
 * pageFinished. Later ones reach the page directly. Each gt() call builds a fresh service, so
 * anything that lasts between callbacks has to live outside that instance.
 */
package im.qingyu.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Push registration, the push SDK's callbacks and local notifications. */
class PushTest : AppTest() {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private fun prefs() = ctx.getSharedPreferences("qy_push", Context.MODE_PRIVATE)
    /**
     * Builds and creates a new service each time. The test then calls its callbacks itself,
     * playing the SDK's part.
     */
    private fun gt() = Robolectric.buildService(QingyuGtIntentService::class.java).create().get()
    private fun events(main: MainActivity) = pageEvents(web(main).scripts)
    /**
     * A config in which all three credentials are non-blank, the only kind that is stored and
     * applied.
     */
    private val complete = """{"appId":"id1","appKey":"key1","appSecret":"secret1"}"""

    @Test
    fun registerPushStoresAndAppliesCredentialsAndSendsTheCachedCid() {
        // A client id cached before start, so that registerPush can send it at once.
        prefs().edit().putString("getui_cid", "cid-0").commit()
        backend(healthy)
        val main = startApp()
        val bridge = bridge(main)
        // Before any registerPush call, getPushToken reports configured false.
        assertFalse(JSONObject(bridge.getPushToken()).getBoolean("configured"))
        // Clears the scripts so the assertion below sees only what registerPush sent.
        web(main).scripts.clear()
        bridge.registerPush(complete)
        assertEquals("secret1", prefs().getString("getui_app_secret", null))
        assertTrue(prefs().getBoolean("privacy_accepted", false))
        val meta = ShadowLog.getLogsForTag("PushRegistrar").map { it.msg }
        assertTrue(meta.toString(), meta.contains("runtime meta-data credentials applied"))
        // The credentials are also written into the application's meta-data under GETUI_APPID.
        assertEquals("id1", main.applicationInfo.metaData?.getString("GETUI_APPID"))
        assertTrue(ShadowLog.getLogsForTag("PushManager").any { it.msg.startsWith("initialize") })
        // Registration asks for exactly one permission, POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        assertEquals(
            listOf("qy:native:pushTokenReady {\"vendor\":\"getui\",\"platform\":\"android\",\"token\":\"cid-0\",\"appVersion\":\"1.2.36\"}"),
            events(main),
        )
        assertEquals(
            """{"vendor":"getui","platform":"android","token":"cid-0","configured":true}""",
            bridge.getPushToken(),
        )
    }

    @Test
    fun incompleteDisabledMissingOrBadConfigs() {
        backend(healthy)
        val main = startApp()
        val bridge = bridge(main)
        web(main).scripts.clear()
        bridge.registerPush(null)
        bridge.registerPush("{bad")
        bridge.registerPush(complete)
        bridge.registerPush("""{"enabled":false,"appId":"id2","appKey":"key2","appSecret":"secret2"}""")
        bridge.registerPush("""{"appId":"id3","appKey":" ","appSecret":"secret3"}""")
        // The id is still id1, so the disabled and blank-key configs after it overwrote nothing.
        assertEquals("id1", prefs().getString("getui_app_id", null))
        // Each event is "name json"; the text after the first space is parsed and its message
        // field read.
        val warnings = events(main).map { JSONObject(it.substringAfter(' ')).optString("message") }
        assertEquals(listOf("个推凭证未就绪，请检查服务端推送配置", "推送未启用或凭证不完整", "推送未启用或凭证不完整"), warnings)
        // initialize ran once across all five calls.
        assertEquals(1, ShadowLog.getLogsForTag("PushManager").count { it.msg.startsWith("initialize") })
    }

    @Test
    fun clientIdAndConversationsWaitForTheAppThenReachThePage() {
        // A blank client id is not stored.
        gt().onReceiveClientId(ctx, " ")
        assertEquals(null, prefs().getString("getui_cid", null))
        // A null context still stores the id.
        gt().onReceiveClientId(null, "cid-1")
        // The outer JSON's payload is itself a JSON string holding conversationId c2. It is
        // delivered before any activity exists.
        gt().onReceiveMessageData(ctx, GTTransmitMessage("""{"payload":"{\"conversationId\":\"c2\"}"}""".toByteArray()))
        assertEquals("cid-1", prefs().getString("getui_cid", null))

        backend(healthy)
        val main = startApp()
        pageFinished(main)
        val started = events(main)
        assertTrue(started.toString(), started.contains("qy:native:pushTokenReady {\"vendor\":\"getui\",\"platform\":\"android\",\"token\":\"cid-1\",\"appVersion\":\"1.2.36\"}"))
        // After the page loads it receives both the cached id cid-1 and the pending conversation
        // c2.
        assertTrue(started.toString(), started.contains("qy:native:pushNotificationOpened {\"conversationId\":\"c2\"}"))

        web(main).scripts.clear()
        gt().onNotificationMessageClicked(ctx, GTNotificationMessage("""{"conversationId":"c3"}"""))
        // A blank conversationId sends nothing; nor do the non-JSON data or the payload "c4",
        // which has no conversationId.
        gt().onNotificationMessageClicked(ctx, GTNotificationMessage("""{"conversationId":" "}"""))
        gt().onReceiveMessageData(ctx, GTTransmitMessage("not json".toByteArray()))
        gt().onReceiveMessageData(ctx, GTTransmitMessage("""{"payload":"c4"}""".toByteArray()))
        gt().onReceiveClientId(ctx, "cid-2")
        idle()
        // Events keep the order of the callbacks: c3 first, then the token for the new id cid-2.
        assertEquals(
            listOf(
                "qy:native:pushNotificationOpened {\"conversationId\":\"c3\"}",
                "qy:native:pushTokenReady {\"vendor\":\"getui\",\"platform\":\"android\",\"token\":\"cid-2\",\"appVersion\":\"1.2.36\"}",
            ),
            events(main),
        )
    }

    @Test
    fun localNotificationOpensItsConversation() {
        backend(healthy)
        val main = startApp()
        pageFinished(main)
        val bridge = bridge(main)
        val nm = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Malformed JSON shows nothing, while the empty object {} still shows a notification with
        // a default title and text, so two appear.
        bridge.showLocalNotification("{bad")
        bridge.showLocalNotification("""{"title":"小明","body":"你好","conversationId":5}""")
        bridge.showLocalNotification("""{}""")
        assertEquals(2, nm.allNotifications.size)
        val shown = nm.allNotifications.map { it.extras.getString("android.title") + "/" + it.extras.getString("android.text") }
        assertEquals(setOf("小明/你好", "轻语/你有一条新消息"), shown.toSet())

        val tap = nm.allNotifications.single { it.extras.getString("android.title") == "小明" }.contentIntent
        // The tap intent targets MainActivity. Delivering it as a new intent sends the id 5 as a
        // number.
        val opened = shadowOf(tap).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        web(main).scripts.clear()
        app!!.newIntent(opened)
        assertEquals(listOf("qy:native:pushNotificationOpened {\"conversationId\":5}"), events(main))
    }
}
