package au.com.welvetro.mccsync

/** One sensor's health: [ok], or the pilot-facing [problem] when it is not. */
data class Sensor(val ok: Boolean, val problem: String = "")
