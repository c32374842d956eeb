package au.com.welvetro.mccsync

/** Shown when a route was planned above sea level, which the Helm
 *  cannot fly yet. */
const val ASL_NOT_YET = "Helm can't fly routes planned above sea level yet: fly this one with DJI Pilot 2, or plan it above take-off."

/**
 * This is the message for a cancelled route upload.
 */
const val UPLOAD_CANCELLED = "Route upload cancelled. Nothing was started."
