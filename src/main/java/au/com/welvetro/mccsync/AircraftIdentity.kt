package au.com.welvetro.mccsync

/**
 * An aircraft's model and name, with its optional Zenmuse payload and whether it is still pending.
 */
data class AircraftIdentity(val model: String, val name: String, val zenmuse: String? = null, val pending: Boolean = false)
