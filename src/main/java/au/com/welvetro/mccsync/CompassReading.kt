package au.com.welvetro.mccsync

/** One compass's state and interference value (null = no reading). */
data class CompassReading(val index: Int, val state: String?, val value: Int?)
