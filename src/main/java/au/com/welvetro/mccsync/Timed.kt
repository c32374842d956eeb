package au.com.welvetro.mccsync

// One numeric value with its time, plus the previous value and time of that same channel.
data class Timed(val v: Double, val t: Long, val prevV: Double?, val prevT: Long)
