/*
 * Holds one track point: latitude, longitude, an optional height `h` and the `working` flag.
 */
package au.com.welvetro.mccsync

data class TrackPt(val lat: Double, val lng: Double, val h: Double?, val working: Boolean)
