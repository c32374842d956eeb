package au.com.welvetro.mccsync

/** One detected interferer: start/stop frequencies and a peak RSSI. */
data class Interference(val fromMHz: Double, val toMHz: Double, val rssiDbm: Int)
