package au.com.welvetro.mccsync

/** Outcome of one ping.
 *  operator = the station the drone answered for, null when not found; the
 *  remaining fields are optional probe results, null when unknown. */
sealed class PingResult {
    /**
     * Only operator is required. An unset probe stays null (unknown), so false always means the
     * probe answered no.
     */
    data class Ok(val operator: String?, val portal: Boolean? = null,
                  val portalPlus: Boolean? = null, val mothership: Boolean? = null,
                  val units: String? = null, val unitsEach: String? = null) : PingResult()
    object Revoked : PingResult()
    data class Failed(val message: String) : PingResult()
}
