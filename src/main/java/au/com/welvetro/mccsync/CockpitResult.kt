package au.com.welvetro.mccsync

/**
 * Outcome of a cockpit operation: a value, a failure with a message, or a revoked grant.
 */
internal sealed class CockpitResult<out T> {
    /**
     * Success carrying the operation's value; the only case that holds a T.
     */
    data class Ok<T>(val value: T) : CockpitResult<T>()
    /** Failure described by a message. */
    data class Failed(val message: String) : CockpitResult<Nothing>()
    /** The grant was revoked; carries no message. */
    object Revoked : CockpitResult<Nothing>()
}
