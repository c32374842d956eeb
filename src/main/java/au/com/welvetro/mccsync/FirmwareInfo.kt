package au.com.welvetro.mccsync

/** One upgradeable part (AIRCRAFT, REMOTE_CONTROLLER), its state and versions. */
data class FirmwareInfo(val part: String, val state: String, val current: String?, val latest: String?, val notes: String? = null)
