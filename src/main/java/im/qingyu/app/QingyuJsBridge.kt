/*
 * Exposes native functions to the WebView page: each @JavascriptInterface method either reads
 * state from LineManager, PushRegistrar or SharedPreferences and returns it as an org.json string,
 * or hands a request to MainActivity. WebView invokes these methods on its own bridge thread
 * rather than the main thread, so most activity calls are posted with runOnUiThread. The bridge
 * keeps no state of its own beyond the activity reference.
 */
package im.qingyu.app

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * 暴露给 H5 的桥。
 *
 * 调用 Native 的方法名：
 *  - getRuntimeConfig()  → JSON string
 *  - registerPush(jsonString) → 请求权限并注册推送
 *  - showLocalNotification(payloadJson)  → 显示通知栏提示
 *  - isAppInForeground() → Boolean
 *  - getPushToken()  → JSON string
 *  - setBadge(n)  → 暂未实现 OEM 角标，仅记录日志
 *  - getAccessLines() / setAccessLine(id) → 接入线路
 *  - openSystemSettings() → 跳系统通知设置
 */
class QingyuJsBridge(private val activity: MainActivity) {

  @JavascriptInterface
  fun getRuntimeConfig(): String {
    // With no current line the page receives an empty object, so it must handle missing apiBase
    // and wsBase fields.
    val cur = LineManager.current ?: return "{}"
    return JSONObject()
      .put("apiBase", cur.apiBase)
      .put("wsBase", cur.wsBase)
      .put("webBase", cur.webBase)
      .put("platform", "android")
      .put("appVersion", BuildConfig.VERSION_NAME)
      .put("appVersionCode", BuildConfig.VERSION_CODE)
      .put("lineId", cur.id)
      .put("lineMode", LineManager.mode())
      .toString()
  }

  @JavascriptInterface
  fun getAccessLines(): String {
    val arr = JSONArray()
    // Each entry keeps its enabled flag, so the page can filter or grey out lines itself.
    LineManager.allLines().forEach {
      arr.put(JSONObject()
        .put("id", it.id)
        .put("name", it.name)
        .put("apiBase", it.apiBase)
        .put("wsBase", it.wsBase)
        .put("webBase", it.webBase)
        .put("priority", it.priority)
        .put("region", it.region)
        .put("enabled", it.enabled)
      )
    }
    return JSONObject().put("lines", arr).put("selectedId", LineManager.mode()).toString()
  }

  @JavascriptInterface
  fun setAccessLine(id: String) {
    // The switch is only queued on the main thread; this returns to the page before switchLine has
    // run.
    activity.runOnUiThread { activity.switchLine(id) }
  }

  @JavascriptInterface
  fun registerPush(configJson: String?) {
    activity.runOnUiThread {
      PushRegistrar.requestAndRegister(activity, configJson)
    }
  }

  @JavascriptInterface
  fun showLocalNotification(payloadJson: String) {
    try {
      val o = JSONObject(payloadJson)
      val title = o.optString("title", "轻语")
      val body = o.optString("body", "你有一条新消息")
      // Any JSON type is stringified, so a conversationId of 42 becomes "42", while a missing key
      // or JSON null gives null.
      val cid = if (o.has("conversationId") && !o.isNull("conversationId")) o.get("conversationId").toString() else null
      activity.runOnUiThread {
        LocalNotifier.show(activity.applicationContext, title, body, cid)
      }
    } catch (e: Exception) {
      // Malformed payloads are only logged; the page gets no error back.
      Log.w("QingyuBridge", "showLocalNotification failed: ${e.message}")
    }
  }

  @JavascriptInterface
  fun isAppInForeground(): Boolean = activity.isAppForeground

  @JavascriptInterface
  fun getPushToken(): String {
    // Before registration has produced a cid, token is an empty string, and configured tells the
    // page whether push is set up at all.
    val cid = PushRegistrar.latestCid ?: ""
    return JSONObject()
      .put("vendor", "getui")
      .put("platform", "android")
      .put("token", cid)
      .put("configured", PushRegistrar.isConfigured(activity))
      .toString()
  }

  @JavascriptInterface
  fun setBadge(n: Int) {
    Log.d("QingyuBridge", "setBadge=$n")
  }

  @JavascriptInterface
  fun openSystemSettings() {
    activity.runOnUiThread { activity.openNotificationSettings() }
  }

  /** 用外部应用打开链接。 */
  @JavascriptInterface
  fun openExternal(url: String) {
    activity.runOnUiThread { activity.openExternalUrl(url) }
  }

  /** 保存图片/视频到系统相册，交给 Activity 处理。 */
  @JavascriptInterface
  fun saveToGallery(payloadJson: String) {
    Log.i("QingyuSave", "saveToGallery called")
    // Unlike the calls above, this runs directly on the bridge thread without runOnUiThread.
    activity.saveMediaToGallery(payloadJson)
  }

  /** 用系统 App 打开一个远程文件。 */
  @JavascriptInterface
  fun openFile(payloadJson: String) {
    Log.i("QingyuFile", "openFile called")
    activity.openRemoteFile(payloadJson)
  }

  /** 沉浸全屏开关，在主线程执行。 */
  @JavascriptInterface
  fun setImmersiveFullscreen(on: Boolean) {
    activity.runOnUiThread { activity.setImmersiveFullscreen(on) }
  }

  /** 通话音频开关，在主线程执行。 */
  @JavascriptInterface
  fun setCallAudioActive(active: Boolean) {
    activity.runOnUiThread { activity.setCallAudioActive(active) }
  }

  /** 切换扬声器 / 听筒，在主线程执行。 */
  @JavascriptInterface
  fun setCallSpeakerOn(on: Boolean) {
    activity.runOnUiThread { activity.setCallSpeakerOn(on) }
  }

  /** 从 Native SharedPreferences 读取存储值。 */
  @JavascriptInterface
  fun getSecureItem(key: String): String? {
    // An unknown key yields null, which the page receives as null.
    return activity.getSharedPreferences("qy_secure", Context.MODE_PRIVATE)
      .getString(key, null)
  }

  /** 写入存储值。 */
  @JavascriptInterface
  fun setSecureItem(key: String, value: String) {
    activity.getSharedPreferences("qy_secure", Context.MODE_PRIVATE)
      .edit()
      .putString(key, value)
      .apply()
  }
}
