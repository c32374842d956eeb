/*
 * Holds a flight start's outcome; fields left unset stay null.
 */
package au.com.welvetro.mccsync

data class FlightStart(val flight: String? = null, val pilot: String? = null, val error: String? = null)
