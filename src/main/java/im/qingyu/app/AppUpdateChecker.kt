/*
 * Asks a server whether a newer Android build exists, shows an update dialog, downloads the APK
 * into the cache directory and hands it to the system installer. checkBlocking makes the network
 * call and returns a Result, and maybeShow turns that Result into a dialog. The dialog's update
 * button starts one background download thread; when it finishes, installOrRequestPermission runs
 * on the UI thread. If install permission is missing, the APK path is saved in shared preferences,
 * and onActivityResumed must be called on resume to pick it up once permission is granted.
 */
package im.qingyu.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdateChecker {
  private const val PREFS = "qy_app_update"
  private const val KEY_PENDING_APK = "pending_apk_path"
  private const val TAG = "AppUpdate"
  private const val APK_DIR = "updates"
  private const val APK_NAME = "qingyu-update.apk"

  /**
   * Version code the user postponed with the later button; 0 means none. It lives only in memory,
   * so it resets when the process restarts. It is volatile because maybeShow may read it off the
   * UI thread while the dialog button writes it on the UI thread.
   */
  @Volatile
  private var skippedThisSessionCode: Int = 0

  /** 检查接口（短超时） */
  private val httpCheck = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(5, TimeUnit.SECONDS)
    .build()

  /** 下载安装包（长读超时） */
  private val httpDownload = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.MINUTES)
    .writeTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()

  /** 防止重复点击下载 */
  private val downloading = AtomicBoolean(false)

  /**
   * Mirrors the server's data object. Absent fields fall back to false, 0 or an empty string.
   */
  data class Result(
    val updateAvailable: Boolean,
    val forceUpdate: Boolean,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val title: String,
    val changelog: String,
  )

  /**
   * Runs a synchronous HTTP call, so it must be called off the main thread. It returns null on a
   * non-2xx status, an empty body, a missing data object, or any exception, JSON parse errors
   * included.
   */
  fun checkBlocking(apiBase: String, currentVersionCode: Int): Result? {
    return try {
      val base = apiBase.trimEnd('/')
      val url = "$base/v1/public/app-update?platform=android&versionCode=$currentVersionCode"
      val req = Request.Builder().url(url).get().build()
      httpCheck.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return null
        val body = resp.body?.string() ?: return null
        val root = JSONObject(body)
        val data = root.optJSONObject("data") ?: return null
        Result(
          updateAvailable = data.optBoolean("updateAvailable", false),
          forceUpdate = data.optBoolean("forceUpdate", false),
          latestVersionCode = data.optInt("latestVersionCode", 0),
          latestVersionName = data.optString("latestVersionName", ""),
          downloadUrl = data.optString("downloadUrl", ""),
          title = data.optString("title", "发现新版本").ifBlank { "发现新版本" },
          changelog = data.optString("changelog", ""),
        )
      }
    } catch (e: Exception) {
      Log.w(TAG, "check failed: ${e.message}")
      null
    }
  }

  fun maybeShow(activity: Activity, result: Result?) {
    if (result == null || !result.updateAvailable) return
    if (result.downloadUrl.isBlank()) {
      Log.w(TAG, "update available but downloadUrl empty")
      return
    }
    // A forced update ignores the skip. An optional one is suppressed only when its code equals
    // the skipped code, so a newer release shows again.
    if (!result.forceUpdate && skippedThisSessionCode == result.latestVersionCode) return

    // Usually called from the thread that ran checkBlocking; the dialog has to be built on the UI
    // thread.
    activity.runOnUiThread {
      if (activity.isFinishing) return@runOnUiThread
      showDialog(activity, result)
    }
  }

  /** 从设置页返回后，若已获得安装权限则继续安装待装的安装包 */
  fun onActivityResumed(activity: Activity) {
    val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val pending = prefs.getString(KEY_PENDING_APK, null) ?: return
    // While permission is still missing, the pending path is kept, so a later resume tries again.
    if (!canInstallPackages(activity)) return
    val apk = File(pending)
    // Drops stale entries, e.g. when the cache was cleared while the user was in settings.
    if (!apk.isFile || apk.length() <= 0L) {
      prefs.edit().remove(KEY_PENDING_APK).apply()
      return
    }
    // Removed before launching so a second resume doesn't open the installer twice.
    prefs.edit().remove(KEY_PENDING_APK).apply()
    launchInstall(activity, apk)
  }

  private fun showDialog(activity: Activity, result: Result) {
    val msg = buildString {
      append("最新版本 ")
      // Falls back to the numeric code, e.g. "最新版本 42".
      append(result.latestVersionName.ifBlank { "${result.latestVersionCode}" })
      if (result.changelog.isNotBlank()) {
        append("\n\n")
        append(result.changelog.trim())
      }
    }
    val builder = MaterialAlertDialogBuilder(activity)
      .setTitle(result.title)
      .setMessage(msg)
      .setCancelable(!result.forceUpdate)
      .setPositiveButton("立即更新") { _, _ ->
        startInAppDownload(activity, result)
      }
    if (!result.forceUpdate) {
      builder.setNegativeButton("稍后再说") { _, _ ->
        skippedThisSessionCode = result.latestVersionCode
      }
    }
    val dialog = builder.create()
    dialog.setCanceledOnTouchOutside(!result.forceUpdate)
    dialog.show()
  }

  private fun startInAppDownload(activity: Activity, result: Result) {
    // Only the caller that flips false to true starts a download; the finally block clears the
    // flag.
    if (!downloading.compareAndSet(false, true)) {
      Toast.makeText(activity, "正在下载更新…", Toast.LENGTH_SHORT).show()
      return
    }
    val progressView = LayoutInflater.from(activity)
      .inflate(R.layout.dialog_update_progress, null)
    val bar = progressView.findViewById<ProgressBar>(R.id.updateProgress)
    val tvProgress = progressView.findViewById<TextView>(R.id.updateProgressText)
    bar.isIndeterminate = true
    tvProgress.text = "准备下载…"

    val progressDialog = MaterialAlertDialogBuilder(activity)
      .setTitle("正在下载更新")
      .setView(progressView)
      .setCancelable(false)
      .create()
    progressDialog.show()

    // A plain thread holds the activity and views until the download ends.
    Thread {
      try {
        val apk = downloadApk(activity, result.downloadUrl) { downloaded, total ->
          activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            if (total > 0L) {
              bar.isIndeterminate = false
              bar.max = 1000
              // Per-mille gives finer steps than percent: 3 MiB of 12 MiB is 3145728*1000/12582912
              // = 250. coerceIn caps it if more bytes arrive than declared.
              val pct = (downloaded * 1000L / total).toInt().coerceIn(0, 1000)
              bar.progress = pct
              val mbD = downloaded / (1024.0 * 1024.0)
              val mbT = total / (1024.0 * 1024.0)
              tvProgress.text = String.format("%.1f / %.1f MB", mbD, mbT)
            } else {
              bar.isIndeterminate = true
              val mb = downloaded / (1024.0 * 1024.0)
              tvProgress.text = String.format("已下载 %.1f MB", mb)
            }
          }
        }
        activity.runOnUiThread {
          if (!activity.isFinishing) {
            progressDialog.dismiss()
            Toast.makeText(activity, "下载完成，正在安装…", Toast.LENGTH_SHORT).show()
          }
          installOrRequestPermission(activity, apk)
        }
      } catch (e: Exception) {
        Log.e(TAG, "download failed", e)
        activity.runOnUiThread {
          if (!activity.isFinishing) {
            progressDialog.dismiss()
            Toast.makeText(
              activity,
              "下载失败：${e.message ?: "网络异常"}",
              Toast.LENGTH_LONG,
            ).show()
          }
        }
      } finally {
        // Cleared on success and on failure alike, so the user can retry.
        downloading.set(false)
      }
    }.start()
  }

  private fun downloadApk(
    activity: Activity,
    url: String,
    onProgress: (Long, Long) -> Unit,
  ): File {
    // Fixed file names; leftovers from an earlier run are deleted so a stale or partial file can't
    // be installed.
    val dir = File(activity.cacheDir, APK_DIR).apply { mkdirs() }
    val out = File(dir, APK_NAME)
    // Bytes go to the .part file, which is renamed only after the stream is fully written.
    val tmp = File(dir, "$APK_NAME.part")
    if (tmp.exists()) tmp.delete()
    if (out.exists()) out.delete()
    val req = Request.Builder().url(url).get().build()
    httpDownload.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
      val body = resp.body ?: throw IllegalStateException("空响应")
      val total = body.contentLength()
      body.byteStream().use { input ->
        tmp.outputStream().use { output ->
          val buf = ByteArray(64 * 1024)
          var downloaded = 0L
          var lastEmit = 0L
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            downloaded += n
            // Throttles UI updates to about every 256 KiB, plus once on reaching the declared
            // total. A 1 MiB file emits four times.
            if (downloaded - lastEmit >= 256 * 1024 || (total > 0 && downloaded >= total)) {
              lastEmit = downloaded
              onProgress(downloaded, total)
            }
          }
          output.flush()
          // With an unknown total, downloaded is passed as the total, so the bar ends at 1000.
          onProgress(downloaded, if (total > 0) total else downloaded)
        }
      }
    }
    // renameTo can fail, so the file is copied and the temporary one removed instead.
    if (!tmp.renameTo(out)) {
      tmp.copyTo(out, overwrite = true)
      tmp.delete()
    }
    // Rejects an empty body that still returned success.
    if (!out.isFile || out.length() <= 0L) {
      throw IllegalStateException("安装包无效")
    }
    return out
  }

  private fun installOrRequestPermission(activity: Activity, apkFile: File) {
    // The path is saved before leaving for settings so onActivityResumed can finish the install.
    if (!canInstallPackages(activity)) {
      activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_PENDING_APK, apkFile.absolutePath)
        .apply()
      Toast.makeText(
        activity,
        "请允许安装未知应用，返回后将继续安装",
        Toast.LENGTH_LONG,
      ).show()
      try {
        // The package URI opens this app's own toggle. This branch is reached only on API 26+,
        // since canInstallPackages returns true below that.
        activity.startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
          ),
        )
      } catch (e: Exception) {
        Log.w(TAG, "open install permission settings failed: ${e.message}")
        // 无法打开设置页时仍尝试直接安装
        launchInstall(activity, apkFile)
      }
      return
    }
    launchInstall(activity, apkFile)
  }

  private fun canInstallPackages(activity: Activity): Boolean {
    // Below Android O there is no per-app install permission to query, so this returns true.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      activity.packageManager.canRequestPackageInstalls()
    } else {
      true
    }
  }

  private fun launchInstall(activity: Activity, apkFile: File) {
    try {
      // The authority must match a FileProvider whose paths cover cacheDir/updates; otherwise
      // getUriForFile throws, and the catch below handles it.
      val uri = FileProvider.getUriForFile(
        activity,
        "${activity.packageName}.fileprovider",
        apkFile,
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // Lets the installer read the content URI, which it could not open otherwise.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      activity.startActivity(intent)
    } catch (e: Exception) {
      Log.e(TAG, "launch install failed", e)
      Toast.makeText(activity, "无法打开安装器：${e.message}", Toast.LENGTH_LONG).show()
    }
  }
}
