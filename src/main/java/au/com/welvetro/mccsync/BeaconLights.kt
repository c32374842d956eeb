package au.com.welvetro.mccsync

/** Beacon light state; top/bottom are the light modes. */
data class BeaconLights(val beacon: Boolean?, val top: String?, val bottom: String?)
