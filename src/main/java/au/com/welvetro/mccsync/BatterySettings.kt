package au.com.welvetro.mccsync

/** Battery warning thresholds, smart RTH switch and self-discharge days. */
data class BatterySettings(val lowPct: Int?, val seriousPct: Int?, val smartRth: Boolean?, val dischargeDays: Int?)
