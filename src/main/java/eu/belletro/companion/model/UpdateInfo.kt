package eu.belletro.companion.model

/**
 * The published build; the no-argument instance means no update is known.
 */
data class UpdateInfo(
    val versionName: String = "",
    val versionCode: Int = 0,
    val apkUrl: String = "",
    val sha256: String = "",
    val publishedAt: String = "",
    val available: Boolean = false,
)
