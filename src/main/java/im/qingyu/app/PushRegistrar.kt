/*
 * Keeps push registration state in one process-wide object backed by a private SharedPreferences
 * file: a privacy flag, three Getui credentials and the last client id (CID). init runs at app
 * start to pre-initialize the SDK and load the cached CID. requestAndRegister, called with a
 * MainActivity and optional JSON config, stores the credentials, copies them into the
 * application's meta-data and starts the SDK. The SDK service later reports the CID through
 * onClientId and conversation ids through onNotificationOpened. Both reach the web page as window
 * CustomEvents via MainActivity.evaluateJs, or are kept for later when no activity instance
 * exists.
 */
package im.qingyu.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.igexin.sdk.PushManager
import org.json.JSONObject

/**
 * 推送注册（个推）。
 */
object PushRegistrar {

    private const val TAG = "PushRegistrar"
    private const val PREFS = "qy_push"
    private const val KEY_PRIVACY = "privacy_accepted"
    private const val KEY_APP_ID = "getui_app_id"
    private const val KEY_APP_KEY = "getui_app_key"
    private const val KEY_APP_SECRET = "getui_app_secret"
    private const val KEY_CID = "getui_cid"
    /**
     * Restored from preferences in init, so a CID received in an earlier run can be sent to the
     * page before the SDK reports one again.
     */
    @Volatile
    var latestCid: String? = null
        private set

    @Volatile
    private var appCtx: Context? = null

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        latestCid = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CID, null)
        try {
            PushManager.getInstance().preInit(ctx.applicationContext)
            Log.i(TAG, "Getui preInit ok configured=${isConfigured(ctx)}")
        } catch (e: Exception) {
            Log.w(TAG, "Getui preInit failed: ${e.message}")
        }
    }

    /**
     * Uses the context captured in init when none is passed, and returns false if neither exists.
     * It is true only when all three stored credentials are non-blank.
     */
    fun isConfigured(ctx: Context? = null): Boolean {
        val c = ctx ?: appCtx ?: return false
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val appId = prefs.getString(KEY_APP_ID, "") ?: ""
        val appKey = prefs.getString(KEY_APP_KEY, "") ?: ""
        val appSecret = prefs.getString(KEY_APP_SECRET, "") ?: ""
        return appId.isNotBlank() && appKey.isNotBlank() && appSecret.isNotBlank()
    }

    fun hasPrivacyAccepted(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PRIVACY, false)

    fun acceptPrivacy(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY, true).apply()
    }

    /**
     * Calling this counts as privacy consent and asks for notification permission first, even if
     * the config later proves incomplete.
     */
    fun requestAndRegister(activity: MainActivity, configJson: String? = null) {
        acceptPrivacy(activity)
        ensureNotificationPermission(activity)

        // A non-blank configJson replaces the stored credentials only when enabled (default true)
        // and all three values are non-blank after trimming. Otherwise a warning event goes to the
        // page and registration stops, leaving older stored credentials untouched; malformed JSON
        // also stops here after logging. A null or blank configJson goes straight to the stored
        // credentials.
        if (!configJson.isNullOrBlank()) {
            try {
                val o = JSONObject(configJson)
                val enabled = o.optBoolean("enabled", true)
                val appId = o.optString("appId", "").trim()
                val appKey = o.optString("appKey", "").trim()
                val appSecret = o.optString("appSecret", "").trim()
                if (enabled && appId.isNotBlank() && appKey.isNotBlank() && appSecret.isNotBlank()) {
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_APP_ID, appId)
                        .putString(KEY_APP_KEY, appKey)
                        .putString(KEY_APP_SECRET, appSecret)
                        .apply()
                } else {
                    Log.w(TAG, "push-client-config incomplete or disabled")
                    activity.evaluateJs(
                        """
                        window.dispatchEvent(new CustomEvent('qy:native:networkStatus', {
                          detail: { level: 'warn', message: '推送未启用或凭证不完整' }
                        }));
                        """.trimIndent(),
                    )
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "parse push config failed: ${e.message}", e)
                return
            }
        }

        // apply() updates the in-memory preferences immediately, so credentials saved above are
        // already visible to this check.
        if (!isConfigured(activity)) {
            Log.w(TAG, "Getui credentials missing — wait for H5 push-client-config")
            activity.evaluateJs(
                """
                window.dispatchEvent(new CustomEvent('qy:native:networkStatus', {
                  detail: { level: 'warn', message: '个推凭证未就绪，请检查服务端推送配置' }
                }));
                """.trimIndent(),
            )
            return
        }

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // These !! cannot fail because isConfigured has just required all three values to be
        // non-blank, and a default is supplied.
        val appId = prefs.getString(KEY_APP_ID, "")!!
        val appKey = prefs.getString(KEY_APP_KEY, "")!!
        val appSecret = prefs.getString(KEY_APP_SECRET, "")!!
        // The credentials are placed in meta-data before initialize is called.
        applyRuntimeCredentials(activity.applicationContext, appId, appKey, appSecret)

        try {
            PushManager.getInstance().initialize(activity.applicationContext)
            Log.i(TAG, "Getui initialize called appId=${appId.take(6)}…")
        } catch (e: Exception) {
            Log.e(TAG, "Getui initialize failed: ${e.message}", e)
        }
        // A CID cached from an earlier run is sent right away; a new one arrives later through
        // onClientId.
        latestCid?.let { emitTokenToWeb(activity, it) }
    }

    /** 运行时覆盖 manifest meta-data 中的个推凭证 */
    private fun applyRuntimeCredentials(
        ctx: Context,
        appId: String,
        appKey: String,
        appSecret: String,
    ) {
        try {
            val ai = ctx.applicationInfo
            // metaData is null when none was loaded, so a new Bundle is attached. Each
            // credential is then written under both the GETUI_ and PUSH_ key names.
            val md = ai.metaData ?: Bundle().also { ai.metaData = it }
            md.putString("GETUI_APPID", appId)
            md.putString("PUSH_APPID", appId)
            md.putString("PUSH_APPKEY", appKey)
            md.putString("GETUI_APPKEY", appKey)
            md.putString("PUSH_APPSECRET", appSecret)
            md.putString("GETUI_APPSECRET", appSecret)
            Log.i(TAG, "runtime meta-data credentials applied")
        } catch (e: Exception) {
            Log.w(TAG, "applyRuntimeCredentials failed: ${e.message}")
        }
    }

    /** GTIntentService 回调 */
    fun onClientId(ctx: Context, clientId: String) {
        // The CID is saved so init can restore it on the next launch. With no live MainActivity it
        // is only stored, and the cached value is sent on the next requestAndRegister.
        latestCid = clientId
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CID, clientId).apply()
        MainActivity.instance?.let { emitTokenToWeb(it, clientId) }
            ?: Log.i(TAG, "CID stored; WebView not ready yet")
    }

    /** 通知点击跳会话 */
    fun onNotificationOpened(conversationId: String) {
        // With no live activity, the id is stored in MainActivity.pendingConversationIdFromPush
        // instead of being dropped.
        val act = MainActivity.instance ?: run {
            MainActivity.pendingConversationIdFromPush = conversationId
            return
        }
        // JSONObject.quote produces an escaped string literal with its quotes included, ready to
        // splice into the script.
        val quotedId = JSONObject.quote(conversationId)
        act.runOnUiThread {
            act.evaluateJs(
                """
                window.dispatchEvent(new CustomEvent('qy:native:pushNotificationOpened', {
                  detail: { conversationId: $quotedId }
                }));
                """.trimIndent(),
            )
        }
    }

    private fun emitTokenToWeb(activity: MainActivity, cid: String) {
        // Built with JSONObject so it can be spliced in as an object literal. runOnUiThread posts
        // the script to the UI thread when this is reached from another thread.
        val payload = JSONObject()
            .put("vendor", "getui")
            .put("platform", "android")
            .put("token", cid)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .toString()
        activity.runOnUiThread {
            activity.evaluateJs(
                """
                window.dispatchEvent(new CustomEvent('qy:native:pushTokenReady', {
                  detail: $payload
                }));
                """.trimIndent(),
            )
        }
    }

    private fun ensureNotificationPermission(activity: Activity) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // versions nothing is requested. The result is not awaited, so registration continues
        // whether or not the user grants it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1001,
            )
        }
    }
}
