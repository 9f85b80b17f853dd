/*
 * Hosts the web client in a WebView loaded from the access line that LineManager picks, and
 * connects that page to native features. The page calls in through the JavaScript bridge object,
 * which lands on the public methods here (line switching, remote file opening, gallery saving,
 * call audio routing, immersive fullscreen). Results go back to the page as CustomEvents run
 * through evaluateJs, which always posts to the UI thread. Each pending permission, file-chooser
 * or gallery request is kept in a field and cleared by its matching result launcher. Call audio
 * fields record the audio mode and speaker state from before the call so that leaving call mode
 * can restore them.
 */
package im.qingyu.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import im.qingyu.app.databinding.ActivityMainBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
  /**
   * Inflated in onCreate after instance is already published, which is why evaluateJs checks
   * isInitialized before using it.
   */
  private lateinit var binding: ActivityMainBinding

  /** 当前是否在前台；由 [onResume]/[onPause] 维护。 */
  @Volatile
  var isAppForeground: Boolean = true
    private set

  /**
   * Conversation to open in the page; set by deep links or push extras, a later value overwrites
   * an earlier one, and it is cleared once dispatched.
   */
  private var pendingConversationId: String? = null

  /** getUserMedia 前排队：待系统权限通过后回调 WebView */
  private var pendingWebPermission: PermissionRequest? = null

  /** `<input type="file">` 排队的 ValueCallback（一次一个，旧的取消即可） */
  private var filePathCallback: ValueCallback<Array<Uri>>? = null

  /**
   * True from entering call audio until leaving it; guards against saving or restoring the
   * pre-call state twice.
   */
  private var callAudioActive = false
  /**
   * Last requested speaker state, kept so the Bluetooth permission callback can reapply the same
   * route.
   */
  private var callSpeakerOn = false
  /**
   * Captured only on the inactive-to-active transition, so repeated activate calls never overwrite
   * the pre-call values.
   */
  private var savedAudioMode = AudioManager.MODE_NORMAL
  private var savedSpeakerphone = false
  /**
   * Set only after this class has started SCO itself, so stopBluetoothSco can tell its own SCO
   * session from one it did not start.
   */
  private var bluetoothScoStarted = false

  /**
   * Grants every originally requested web resource only when all asked-for permissions came back
   * granted; a single denial denies the whole request.
   */
  private val mediaPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
      val req = pendingWebPermission
      pendingWebPermission = null
      // The request may already have been cleared by onPermissionRequestCanceled, in which case
      // the result is dropped.
      if (req == null) return@registerForActivityResult
      if (result.values.all { it }) {
        req.grant(req.resources)
      } else {
        req.deny()
      }
    }

  private val fileChooserLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val cb = filePathCallback
      filePathCallback = null
      if (cb == null) return@registerForActivityResult
      // parseResult yields null when the picker did not return OK, and passing null resets the
      // page's file input.
      val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
      cb.onReceiveValue(uris)
    }

  private val bluetoothPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      if (granted && callAudioActive) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        applyCallAudioRoute(am, callSpeakerOn)
      }
    }

  /** Android 9 及以下（API ≤ 28）保存相册需旧存储权限 */
  private var pendingGallerySave: String? = null
  private val storagePermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      val payload = pendingGallerySave
      pendingGallerySave = null
      // Nothing to resume if no save was waiting; otherwise a grant starts the download and a
      // denial reports failure to the page without downloading.
      if (payload == null) return@registerForActivityResult
      if (granted) {
        startGallerySave(payload)
      } else {
        notifyMediaSaved(payload, false, "没有相册写入权限")
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Published first so bridge calls and push code can reach this activity; the channels are
    // created before any download can post a notification.
    instance = this
    LocalNotifier.ensureChannel(this)
    GallerySaveNotifier.ensureChannel(this)
    FileOpenNotifier.ensureChannel(this)
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Read before the page loads so that onPageFinished can deliver the conversation.
    handleDeepLink(intent)
    // An id left by push code while no activity existed overrides the intent's id and is consumed
    // once.
    pendingConversationIdFromPush
      ?.let { pendingConversationId = it; pendingConversationIdFromPush = null }

    PushRegistrar.init(this)

    binding.webView.apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.cacheMode = WebSettings.LOAD_DEFAULT
      // Lets the page start audio or video without a tap.
      settings.mediaPlaybackRequiresUserGesture = false
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      addJavascriptInterface(QingyuJsBridge(this@MainActivity), "QingyuBridge")
      webChromeClient = object : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest?) {
          val req = request ?: return
          // Handling is posted to the UI thread because it may start the permission launcher.
          runOnUiThread { handleWebMediaPermission(req) }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
          // Clears only the request still waiting, so the launcher's later result finds null and
          // does nothing.
          if (pendingWebPermission === request) pendingWebPermission = null
        }

        override fun onShowFileChooser(
          webView: WebView?,
          filePathCallback: ValueCallback<Array<Uri>>?,
          fileChooserParams: FileChooserParams?
        ): Boolean {
          // 先取消尚未回调的旧 callback
          this@MainActivity.filePathCallback?.onReceiveValue(null)
          this@MainActivity.filePathCallback = filePathCallback
          // Falls back to a generic any-type GET_CONTENT picker when the params are null or
          // building their intent throws.
          val intent = try {
            fileChooserParams?.createIntent()
          } catch (e: Exception) {
            null
          } ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
          }
          // Returning true tells the WebView the callback will be answered later; on failure it
          // has already been answered with null, so false is returned.
          return try {
            fileChooserLauncher.launch(Intent.createChooser(intent, null))
            true
          } catch (e: Exception) {
            this@MainActivity.filePathCallback = null
            filePathCallback?.onReceiveValue(null)
            Toast.makeText(this@MainActivity, "无法打开文件选择", Toast.LENGTH_SHORT).show()
            false
          }
        }
      }
      webViewClient = object : WebViewClient() {
        // 站内跳转留在 WebView；其他链接交给系统处理
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
          val uri = request?.url ?: return false
          LineManager.current ?: return false
          if (isCurrentLineOrigin(uri)) return false
          openExternalUrl(uri.toString())
          return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
          // Runs on each page load: the runtime is injected first, so the page has its config
          // before the pending conversation event arrives.
          injectRuntime()
          PushRegistrar.latestCid?.let { PushRegistrar.onClientId(this@MainActivity, it) }
          dispatchPendingConversation()
        }
      }
    }

    // 选出线路后加载页面，再检查更新
    lifecycleScope.launch {
      val line = withContext(Dispatchers.IO) { LineManager.selectBest() }
      binding.webView.loadUrl("${line.webBase.trimEnd('/')}/")
      // The update check starts only after the page load has begun, so it does not delay the page;
      // the coroutine dies with the activity's lifecycle.
      val update = withContext(Dispatchers.IO) {
        AppUpdateChecker.checkBlocking(line.apiBase, BuildConfig.VERSION_CODE)
      }
      AppUpdateChecker.maybeShow(this@MainActivity, update)
    }
  }

  /**
   * getUserMedia 触发：按 PermissionRequest.resources 决定需要申请的 Android 系统权限。
   */
  private fun handleWebMediaPermission(request: PermissionRequest) {
    // Requests from any other origin are denied outright.
    if (!isCurrentLineOrigin(request.origin)) {
      request.deny()
      return
    }
    val needed = mutableSetOf<String>()
    // Only video and audio capture map to runtime permissions; other resources need none and are
    // granted together with the rest.
    for (r in request.resources) {
      when (r) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> needed.add(Manifest.permission.CAMERA)
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> needed.add(Manifest.permission.RECORD_AUDIO)
      }
    }
    if (needed.isEmpty()) {
      request.grant(request.resources)
      return
    }
    val missing = needed.filter {
      ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
      request.grant(request.resources)
      return
    }
    // Only the missing permissions are requested; the request waits in the field until
    // mediaPermissionLauncher answers it.
    pendingWebPermission = request
    mediaPermissionLauncher.launch(missing.toTypedArray())
  }

  /** 请求来源是否与当前线路的 webBase 同源（scheme + host + port） */
  private fun isCurrentLineOrigin(origin: Uri?): Boolean {
    // False when there is no origin, no current line, or no scheme or host on the origin.
    if (origin == null) return false
    val base = LineManager.current?.webBase ?: return false
    val baseUri = Uri.parse(base.trim())
    fun portOf(u: Uri): Int = if (u.port != -1) u.port else when (u.scheme?.lowercase()) {
      "https" -> 443
      "http" -> 80
      else -> -1
    }
    return origin.scheme != null &&
      origin.scheme.equals(baseUri.scheme, ignoreCase = true) &&
      origin.host != null &&
      origin.host.equals(baseUri.host, ignoreCase = true) &&
      portOf(origin) == portOf(baseUri)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls see this intent, and dispatching right away is needed
    // because no page reload follows.
    setIntent(intent)
    handleDeepLink(intent)
    dispatchPendingConversation()
  }

  override fun onResume() {
    super.onResume()
    isAppForeground = true
    AppUpdateChecker.onActivityResumed(this)
    FileOpener.onActivityResumed(this)
    // Tells the page it is in the foreground; the update checker and file opener get their own
    // resume hooks first.
    evaluateJs(
      """
      window.dispatchEvent(new CustomEvent('qy:native:appLifecycle', {
        detail: { state: 'foreground' }
      }));
      """.trimIndent()
    )
  }

  override fun onPause() {
    // The flag and the background event are set before super.onPause.
    isAppForeground = false
    evaluateJs(
      """
      window.dispatchEvent(new CustomEvent('qy:native:appLifecycle', {
        detail: { state: 'background' }
      }));
      """.trimIndent()
    )
    super.onPause()
  }

  fun switchLine(id: String) {
    // Records the manual choice, then selects again off the main thread and loads whatever line
    // comes back.
    LineManager.applyManual(id)
    lifecycleScope.launch {
      val line = withContext(Dispatchers.IO) { LineManager.selectBest() }
      binding.webView.loadUrl("${line.webBase.trimEnd('/')}/")
      // Sent right after loadUrl starts; onPageFinished will inject the runtime again for the new
      // page.
      evaluateJs(
        """
        window.dispatchEvent(new CustomEvent('qy:native:accessLineChanged', {
          detail: ${runtimeJson(line)}
        }));
        """.trimIndent()
      )
    }
  }

  /** 打开本应用的系统通知设置 */
  fun openNotificationSettings() {
    startActivity(
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
      }
    )
  }

  /**
   * 用系统应用打开 http(s)/content/file 链接；其他 scheme 提示不支持。
   */
  fun openExternalUrl(url: String) {
    val trimmed = url.trim()
    // Blank input is ignored; the scheme match is case-insensitive.
    if (trimmed.isEmpty()) return
    try {
      val uri = Uri.parse(trimmed)
      when (uri.scheme?.lowercase()) {
        "http", "https", "content", "file" -> {
          val intent = Intent(Intent.ACTION_VIEW)
          intent.setData(uri)
          startActivity(intent)
        }

        else -> Toast.makeText(this, "不支持的链接", Toast.LENGTH_SHORT).show()
      }
    } catch (e: Exception) {
      Log.w(TAG, "openExternal failed: ${e.message}")
      Toast.makeText(this, "无法打开文件", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * 在独立协程里下载（带通知进度）并用系统应用打开；结果通过 qy:native:fileOpened 通知 Web。
   *
   * @param payloadJson 含 url、filename、mime 等字段的 JSON
   */
  fun openRemoteFile(payloadJson: String) {
    // Runs in the shared IO scope, so the download continues past activity recreation and one
    // failed job does not cancel the others.
    downloadScope.launch {
      val json = try {
        JSONObject(payloadJson)
      } catch (e: Exception) {
        // With unparsable JSON the raw payload is passed on and becomes the event id.
        finishFileOpen(payloadJson, false, "")
        return@launch
      }
      val id = json.optString("id")
      val url = json.optString("url")
      val filename = json.optString("filename")
      val mime = json.optString("mime")
      if (url.isBlank()) {
        finishFileOpen(id, false, "")
        return@launch
      }
      Log.i(TAG, "open $filename")
      // Notification id comes from the id, or from the filename when the id is blank.
      val notifId = FileOpenNotifier.notifyId(id.ifBlank { filename })
      var hasDownload = false
      // 通知使用 applicationContext
      val nctx = applicationContext
      try {
        val fromCache = FileOpener.open(this@MainActivity, url, filename, mime) { loaded, total ->
          if (!hasDownload) {
            hasDownload = true
            // 首次收到下载进度时提示一次
            showNativeToast("")
          }
          FileOpenNotifier.progress(nctx, notifId, filename, loaded, total)
        }
        // 非缓存打开时在此结束进度通知
        if (!fromCache) {
          // When open returns false, the progress notification is closed as success here.
          FileOpenNotifier.success(nctx, notifId, filename)
        }
        finishFileOpen(id, true, "")
      } catch (e: CancellationException) {
        // 协程取消继续向上抛出
        throw e
      } catch (e: Exception) {
        Log.w(TAG, "openFile failed: ${e.message}", e)
        val msg = e.message ?: "无法打开文件"
        // 按错误信息结束进度通知
        if (msg.contains("允许安装未知应用")) {
          FileOpenNotifier.success(nctx, notifId, filename)
        } else if (hasDownload) {
          FileOpenNotifier.failed(nctx, notifId, filename, msg)
        }
        finishFileOpen(id, false, msg)
      }
    }
  }

  /**
   * Shows a toast only on failure, then reports the outcome to the page.
   */
  private fun finishFileOpen(idOrPayload: String, ok: Boolean, message: String) {
    // 失败时提示用户
    if (!ok) showNativeToast(message)
    // 参数可以是 id，也可以是完整的 payload JSON
    val id = try {
      // Uses the id from a JSON argument when present; for example, {"url":"x"} has no id, so the
      // whole string is used, and "abc" fails to parse and stays "abc".
      JSONObject(idOrPayload).optString("id").ifBlank { idOrPayload }
    } catch (e: Exception) {
      idOrPayload
    }
    // Built with JSONObject so the values are escaped for the script.
    val detail = JSONObject()
      .put("id", id)
      .put("ok", ok)
      .put("message", message)
      .toString()
    evaluateJs(
      """
      window.dispatchEvent(new CustomEvent('qy:native:fileOpened', { detail: $detail }));
      """.trimIndent()
    )
  }

  /**
   * 将图片/视频下载并写入系统相册。完成后通过 qy:native:mediaSaved 通知 Web。
   * @param payloadJson 含 url、filename、kind 等字段的 JSON
   */
  fun saveMediaToGallery(payloadJson: String) {
    // Android 9 及以下：写入共享相册需运行时 WRITE_EXTERNAL_STORAGE
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
      val granted = ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) == PackageManager.PERMISSION_GRANTED
      if (!granted) {
        pendingGallerySave = payloadJson
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
      }
    }
    startGallerySave(payloadJson)
  }

  private fun startGallerySave(payloadJson: String) {
    downloadScope.launch {
      val json = try {
        JSONObject(payloadJson)
      } catch (e: Exception) {
        finishGallerySave(payloadJson, false, "")
        return@launch
      }
      val id = json.optString("id")
      val url = json.optString("url")
      val filename = json.optString("filename")
      // kind defaults to "image" when absent.
      val kind = json.optString("kind", "image")
      if (url.isBlank()) {
        finishGallerySave(id, false, "")
        return@launch
      }
      Log.i(TAG, "download $kind $filename")
      val notifId = GallerySaveNotifier.notifyId(id.ifBlank { filename })
      val nctx = applicationContext
      // A 0/0 progress is posted before the download so the notification appears at once.
      GallerySaveNotifier.progress(nctx, notifId, filename, 0L, 0L)
      try {
        val uri = MediaSaver.save(nctx, url, filename, kind) { loaded, total ->
          GallerySaveNotifier.progress(nctx, notifId, filename, loaded, total)
        }
        // The Uri from MediaSaver.save is handed to the success notification.
        GallerySaveNotifier.success(nctx, notifId, filename, uri)
        finishGallerySave(id, true, "")
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w(TAG, "saveToGallery failed: ${e.message}", e)
        GallerySaveNotifier.failed(nctx, notifId, filename, e.message ?: "")
        finishGallerySave(id, false, e.message ?: "")
      }
    }
  }

  private fun finishGallerySave(idOrPayload: String, ok: Boolean, message: String) {
    // Unlike file opening, a toast is shown for success as well as failure.
    showNativeToast(if (ok) "已保存到相册" else message)
    notifyMediaSaved(idOrPayload, ok, message)
  }

  private fun showNativeToast(text: String) {
    // Called from IO coroutines, so the toast is posted to the UI thread and uses the application
    // context.
    runOnUiThread {
      Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }
  }

  private fun notifyMediaSaved(idOrPayload: String, ok: Boolean, message: String) {
    // Same id resolution as finishFileOpen.
    val id = try {
      JSONObject(idOrPayload).optString("id").ifBlank { idOrPayload }
    } catch (e: Exception) {
      idOrPayload
    }
    val detail = JSONObject()
      .put("id", id)
      .put("ok", ok)
      .put("message", message)
      .toString()
    evaluateJs(
      """
      window.dispatchEvent(new CustomEvent('qy:native:mediaSaved', { detail: $detail }));
      """.trimIndent()
    )
  }

  /** 由 Web 调用：进入/退出通话音频路由 */
  fun setCallAudioActive(active: Boolean) {
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    if (active) {
      // Saves the mode and speaker state only on the transition into call audio; repeated activate
      // calls just reapply the route.
      if (!callAudioActive) {
        savedAudioMode = am.mode
        savedSpeakerphone = am.isSpeakerphoneOn
      }
      callAudioActive = true
      applyCallAudioRoute(am, callSpeakerOn)
      Log.d(TAG, "call audio active speakerOn=$callSpeakerOn${hasBluetoothHeadset(am)}")
      return
    }
    // Deactivation stops SCO and restores the saved values; deactivating while already inactive
    // does nothing.
    if (callAudioActive) {
      callAudioActive = false
      stopBluetoothSco(am)
      am.mode = savedAudioMode
      am.isSpeakerphoneOn = savedSpeakerphone
      Log.d(TAG, "call audio inactive")
    }
  }

  /** Web 调用：切换免提（扬声器）；尚未处于通话音频时会先进入 */
  fun setCallSpeakerOn(on: Boolean) {
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Enters call audio implicitly, saving state the same way setCallAudioActive does.
    if (!callAudioActive) {
      savedAudioMode = am.mode
      savedSpeakerphone = am.isSpeakerphoneOn
      callAudioActive = true
    }
    // Remembered so a later Bluetooth permission grant can reapply this choice.
    callSpeakerOn = on
    applyCallAudioRoute(am, on)
    Log.d(TAG, "call speakerOn=$on${hasBluetoothHeadset(am)}")
  }

  /**
   * 通话输出路由：
   * - 开扬声器 → 强制扬声器，并断开蓝牙 SCO
   * - 关扬声器 + 已连接蓝牙耳机 → 走 BT SCO（听筒关闭）
   * - 关扬声器 + 无蓝牙 → 听筒（非扬声器）
   */
  private fun applyCallAudioRoute(am: AudioManager, speakerOn: Boolean) {
    // Only the Bluetooth branch changes the audio mode, and it does so inside startBluetoothSco.
    if (speakerOn) {
      stopBluetoothSco(am)
      am.isSpeakerphoneOn = true
      return
    }
    am.isSpeakerphoneOn = false
    if (hasBluetoothHeadset(am)) {
      startBluetoothSco(am)
    } else {
      stopBluetoothSco(am)
    }
  }

  /** 当前是否有通话可用的蓝牙输出（SCO/A2DP/BLE headset） */
  private fun hasBluetoothHeadset(am: AudioManager): Boolean {
    val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // True for any SCO, A2DP or BLE headset output; otherwise falls back to the deprecated
    // isBluetoothA2dpOn.
    for (d in outputs) {
      when (d.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> return true
      }
    }
    return am.isBluetoothA2dpOn
  }

  @Suppress("DEPRECATION")
  private fun startBluetoothSco(am: AudioManager) {
    // On API 31 and above without BLUETOOTH_CONNECT, this asks for it and returns; the retry
    // happens in bluetoothPermissionLauncher.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val ok = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.BLUETOOTH_CONNECT
      ) == PackageManager.PERMISSION_GRANTED
      if (!ok) {
        bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        Log.d(TAG, "request BLUETOOTH_CONNECT before SCO")
        return
      }
    }
    try {
      // 仅在尚未处于 MODE_IN_COMMUNICATION 时设置
      if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
        am.mode = AudioManager.MODE_IN_COMMUNICATION
      }
      // Starts SCO only if it is not already on; if an exception is thrown before the flag is set,
      // the flag stays false.
      if (!am.isBluetoothScoOn) {
        am.startBluetoothSco()
      }
      am.isBluetoothScoOn = true
      bluetoothScoStarted = true
      Log.d(TAG, "bluetooth SCO start")
    } catch (e: Exception) {
      Log.w(TAG, "startBluetoothSco failed: ${e.message}")
    }
  }

  @Suppress("DEPRECATION")
  private fun stopBluetoothSco(am: AudioManager) {
    // SCO this class did not start is still switched off if it is on, and errors are ignored;
    // otherwise the finally block always clears the flag.
    if (!bluetoothScoStarted) {
      try {
        if (am.isBluetoothScoOn) {
          am.isBluetoothScoOn = false
          am.stopBluetoothSco()
        }
      } catch (_: Exception) {
      }
      return
    }
    try {
      am.isBluetoothScoOn = false
      am.stopBluetoothSco()
      Log.d(TAG, "bluetooth SCO stop")
    } catch (e: Exception) {
      Log.w(TAG, "stopBluetoothSco failed: ${e.message}")
    } finally {
      bluetoothScoStarted = false
    }
  }

  /**
   * 媒体全屏（图片/视频）：隐藏状态栏与导航栏（API30+ insets controller；低版本 systemUiVisibility）。
   * 同步给 webview 注入 `html.qy-immersive-fs` class。
   */
  fun setImmersiveFullscreen(on: Boolean) {
    // Not fitting system windows lets the content draw under the hidden bars; a swipe shows them
    // only for a moment.
    WindowCompat.setDecorFitsSystemWindows(window, !on)
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (on) {
      controller.hide(WindowInsetsCompat.Type.systemBars())
      controller.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      // Below API 30 the legacy visibility flags are set as well.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          )
      }
      // Toggles a CSS class on the html element and fires resize so the page recomputes its
      // layout.
      evaluateJs(
        """
        (function(){
          document.documentElement.classList.add('qy-immersive-fs');
          window.dispatchEvent(new Event('resize'));
        })();
        """.trimIndent()
      )
    } else {
      controller.show(WindowInsetsCompat.Type.systemBars())
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
      }
      evaluateJs(
        """
        (function(){
          document.documentElement.classList.remove('qy-immersive-fs');
          window.dispatchEvent(new Event('resize'));
        })();
        """.trimIndent()
      )
    }
  }

  fun evaluateJs(script: String) {
    // Callable from any thread; does nothing until the binding exists, and script results are
    // discarded.
    runOnUiThread {
      if (::binding.isInitialized) {
        binding.webView.evaluateJavascript(script, null)
      }
    }
  }

  private fun dispatchPendingConversation() {
    val cid = pendingConversationId ?: return
    // 纯数字原样写入，其余按 JS 字符串转义，避免外部传入的内容被当作脚本执行
    val cidJs = if (cid.isNotEmpty() && cid.all { it in '0'..'9' }) cid else JSONObject.quote(cid)
    evaluateJs(
      """
      window.dispatchEvent(new CustomEvent('qy:native:pushNotificationOpened', {
        detail: { conversationId: $cidJs }
      }));
      """.trimIndent()
    )
    // Cleared after dispatch so the same conversation opens only once.
    pendingConversationId = null
  }

  private fun injectRuntime() {
    // Nothing is injected until a line has been selected.
    val line = LineManager.current ?: return
    evaluateJs(
      """
      window.__QY_RUNTIME__ = ${runtimeJson(line)};
      window.dispatchEvent(new CustomEvent('qy:native:accessLineChanged', {
        detail: window.__QY_RUNTIME__
      }));
      """.trimIndent()
    )
  }

  /**
   * Builds a JavaScript object literal (unquoted keys, single-quoted values) that is pasted
   * directly into scripts, not strict JSON.
   */
  private fun runtimeJson(line: AccessLine): String =
    """
    {
      apiBase: '${line.apiBase}',
      wsBase: '${line.wsBase}',
      webBase: '${line.webBase}',
      platform: 'android',
      appVersion: '${BuildConfig.VERSION_NAME}',
      lineId: '${line.id}',
      lineMode: '${LineManager.mode()}'
    }
    """.trimIndent()

  private fun handleDeepLink(intent: Intent?) {
    intent?.data?.let { data ->
      if (data.scheme == "qingyu" && data.host == "chat") {
        pendingConversationId = data.getQueryParameter("conversationId")
      }
    }
    val extras = intent?.extras
    // A conversationId extra overrides the value from the URI.
    if (extras != null && extras.containsKey("conversationId")) {
      pendingConversationId = extras.getString("conversationId")
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Walks back through the WebView history; at its start, the task goes to the background
    // instead of finishing, so the page stays alive.
    if (binding.webView.canGoBack()) {
      binding.webView.goBack()
    } else {
      moveTaskToBack(true)
    }
  }

  override fun onDestroy() {
    // Outstanding web requests are answered so the page is not left waiting, and call audio is
    // restored.
    pendingWebPermission?.deny()
    pendingWebPermission = null
    filePathCallback?.onReceiveValue(null)
    filePathCallback = null
    if (callAudioActive) {
      setCallAudioActive(false)
    }
    // Cleared only if it still points here, since a newer activity may already have replaced it.
    if (instance === this) instance = null
    super.onDestroy()
  }

  companion object {
    private const val TAG = ""

    /**
     * Shared by all instances and not cancelled here, so jobs outlive a destroyed activity;
     * SupervisorJob keeps one failure from cancelling its siblings.
     */
    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var instance: MainActivity? = null

    /**
     * Read and cleared only in onCreate.
     */
    var pendingConversationIdFromPush: String? = null
  }
}
