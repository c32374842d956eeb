package au.com.welvetro.mccsync

/** One camera setting. */
data class CamSetting(
    val id: String,
    val tab: String,
    val label: String,
    val kind: String,
    val options: List<Pair<String, String>> = emptyList(),
    val value: String? = null,
    val note: String = "",
    val confirm: String = "",
    val min: Double? = null,
    val max: Double? = null,
    val step: Double = 1.0,
    val unit: String = "",
)
