/*
 * Keeps the list of access lines and picks one the app can reach. init() must run first, because
 * it sets the lateinit fields every other method reads and loads the asset list plus the remote
 * list cached in prefs. selectBest() merges both lists through allLines() and orders them by mode
 * and rotation. It then probes each line's /v1/health in turn, stores the first that answers as
 * current and as last_success_id, and starts a background refresh of the remote list through that
 * line. The refreshed list is used by the next allLines() call and, through prefs, after a
 * restart.
 */
package im.qingyu.app

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android-native line manager. Reads bootstrap_lines.json from assets,
 * probes each line's /v1/health in rotated order (auto-failover),
 * and fetches /v1/public/access-lines to refresh.
 */
object LineManager {
    private const val KEY_LAST_SUCCESS = "last_success_id"

    private lateinit var prefs: SharedPreferences
    private lateinit var appCtx: Context
    /**
     * One shared client with 3-second connect and read timeouts, so a dead line costs a few
     * seconds of probing before the next one is tried.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    // Builtin from assets, remote from the backend (cached in prefs)
    private var builtin: List<AccessLine> = emptyList()
    private var remote: List<AccessLine> = emptyList()
    private var remoteVersion: Int = 0

    /** 当前选中的线路（若尚未 selectBest 则为 null） */
    var current: AccessLine? = null
        /**
         * Written only by selectBest, both on success and on fallback.
         */
        private set

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        prefs = appCtx.getSharedPreferences("qy_lines", Context.MODE_PRIVATE)
        builtin = loadBuiltin()
        remote = loadCachedRemote()
        remoteVersion = prefs.getInt("remote_version", 0)
    }

    /**
     * Holds either "auto" or a line id stored by setMode or applyManual; defaults to auto.
     */
    fun mode(): String = prefs.getString("mode", "auto") ?: "auto"

    fun setMode(mode: String) {
        prefs.edit().putString("mode", mode).apply()
    }

    /** Returns enabled lines, deduped by id (the later entry in priority order wins), sorted by priority. */
    fun allLines(): List<AccessLine> {
        // Disabled lines are removed before dedup, and the rest are inserted in ascending
        // priority. A duplicate id replaces the stored value but keeps the map position of its
        // first occurrence. Example: A with priority 1 and A with priority 9 yield the priority-9
        // entry in the priority-1 slot.
        val map = LinkedHashMap<String, AccessLine>()
        (builtin + remote).filter { it.enabled }.sortedBy { it.priority }
            .forEach { map[it.id] = it }
        return map.values.toList()
    }

    /**
     * auto 模式对候选列表做「按设备稳定哈希旋转」：
     *   1. 找上一次探测成功的线路 id（last_success_id），把它在列表里的索引作为起点
     *   2. 没有上次成功记录时，退化为 android_id 的稳定哈希 % lines.size
     *
     * 效果：同一台设备永远从同一条线路开始探测（pick-stable）；某条线路挂了才会触发轮换。
     * 不同设备的起点会被打散（不同 androidId → 不同哈希），避免单线路突发流量。
     */
    private fun rotateForProbe(lines: List<AccessLine>): List<AccessLine> {
        if (lines.size <= 1) return lines
        val lastId = prefs.getString(KEY_LAST_SUCCESS, null)
        // A last id that is no longer in the list gives -1 and falls through to the device hash.
        var startIdx = if (lastId != null) lines.indexOfFirst { it.id == lastId } else -1
        if (startIdx < 0) {
            // 退化哈希：用 android_id 稳定映射到 [0, size)
            val seed = deviceStickyKey()
            // Masking with 0x7FFFFFFF clears the sign bit so the modulo is never negative; for
            // example, hash 10 over 4 lines starts at index 2.
            startIdx = (seed.hashCode() and 0x7FFFFFFF) % lines.size
        }
        // 把 [startIdx, size) + [0, startIdx) 拼接
        return lines.drop(startIdx) + lines.take(startIdx)
    }

    /** 取安卓 ANDROID_ID；为空或空白时返回空串 */
    private fun deviceStickyKey(): String {
        return Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: ""
    }

    /** Probe all candidates and select the first reachable one. */
    suspend fun selectBest(): AccessLine {
        val mode = mode()
        val all = allLines()
        val candidates = if (mode == "auto") {
            // 按上次成功 / 设备哈希做旋转——
            // 旋转本身就决定了探测顺序，跳过 N 个失败线路后再回到首位。
            rotateForProbe(all)
        } else {
            // Manual mode probes only the chosen line; an id that is no longer in the list falls
            // back to the same rotation as auto.
            val filtered = all.filter { it.id == mode }
            if (filtered.isEmpty()) rotateForProbe(all) else filtered
        }
        // Probes run one after another as blocking calls, so the worst case is roughly the sum of
        // every candidate's timeouts.
        for (line in candidates) {
            if (probe(line.apiBase)) {
                current = line
                // Saving the winner makes the next rotation start from it, so a device sticks to a
                // working line until that line fails.
                prefs.edit().putString(KEY_LAST_SUCCESS, line.id).apply()
                refreshRemoteAsync(line)
                return line
            }
        }
        // All failed — fall back to the first candidate, or the first builtin line
        val fallback = candidates.firstOrNull() ?: builtin.first()
        current = fallback
        return fallback
    }

    /**
     * Only stores the mode; the choice takes effect on the next selectBest call.
     */
    fun applyManual(id: String) {
        setMode(id)
    }

    // ── Internal ─────────────────────────────────────────────────

    private fun probe(apiBase: String): Boolean {
        return try {
            // Any non-2xx reply or any exception, including timeouts and malformed urls, counts as
            // unreachable.
            val url = "${apiBase.trimEnd('/')}/v1/health"
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                resp.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun refreshRemoteAsync(via: AccessLine) {
        // Runs on a plain thread so selectBest returns without waiting; every failure is dropped
        // and the previous list stays in use.
        Thread {
            try {
                val url = "${via.apiBase.trimEnd('/')}/v1/public/access-lines"
                val req = Request.Builder().url(url).get().build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@Thread
                    val body = resp.body?.string() ?: return@Thread
                    // Expects an object body carrying data.version and data.lines.
                    val root = JSONObject(body).optJSONObject("data") ?: return@Thread
                    val ver = root.optInt("version", 0)
                    val arr = root.optJSONArray("lines") ?: JSONArray()
                    val parsed = parseLines(arr)
                    // An empty or fully invalid list leaves both the in-memory remote list and the
                    // cache unchanged.
                    if (parsed.isNotEmpty()) {
                        remote = parsed
                        remoteVersion = ver
                        // The raw array is cached rather than the parsed result, so
                        // loadCachedRemote reparses it on the next init and drops invalid entries
                        // again.
                        prefs.edit()
                            .putString("remote_lines", arr.toString())
                            .putInt("remote_version", ver)
                            .apply()
                    }
                }
            } catch (_: Exception) { /* silent */ }
        }.start()
    }

    private fun loadBuiltin(): List<AccessLine> {
        return try {
            val txt = appCtx.assets.open("bootstrap_lines.json")
                .bufferedReader().use { it.readText() }
            parseLines(JSONArray(txt))
        } catch (e: Exception) {
            // Any read or parse failure of the asset yields this single entry instead of an empty
            // list.
            listOf(AccessLine("", "", "", "", "", 5))
        }
    }

    private fun loadCachedRemote(): List<AccessLine> {
        // With no cache yet, only the builtin lines are used.
        val txt = prefs.getString("remote_lines", null) ?: return emptyList()
        return try {
            parseLines(JSONArray(txt))
        } catch (_: Exception) { emptyList() }
    }

    private fun parseLines(arr: JSONArray): List<AccessLine> {
        val out = ArrayList<AccessLine>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws on a non-object element, which fails the whole parse; each
            // caller catches that.
            val o = arr.getJSONObject(i)
            out.add(
                AccessLine(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    apiBase = o.optString("apiBase").trimEnd('/'),
                    wsBase = o.optString("wsBase").trimEnd('/'),
                    webBase = o.optString("webBase").trimEnd('/'),
                    priority = o.optInt("priority", 100),
                    region = o.optString("region", ""),
                    enabled = o.optBoolean("enabled", true),
                )
            )
        }
        // Entries without an id or apiBase can't be deduped or probed, so they are dropped.
        return out.filter { it.id.isNotBlank() && it.apiBase.isNotBlank() }
    }
}
