package au.com.welvetro.mccsync

/**
 * Device identification: model, device id and app version.
 */
data class DeviceInfo(
    val model: String,
    val id: String,
    val appVersion: String,
)
