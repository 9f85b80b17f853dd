package im.qingyu.app

/** 一条接入线路（内置 assets/bootstrap_lines.json 或服务端下发）。 */
data class AccessLine(
    val id: String,
    val name: String,
    val apiBase: String,
    val wsBase: String,
    val webBase: String,
    val priority: Int,
    val region: String = "",
    val enabled: Boolean = true,
)
