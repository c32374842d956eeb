package au.com.welvetro.mccsync

/**
 * Ordinals follow declaration order, so reordering changes any ordinal use.
 */
enum class MissionState {
    IDLE,
    /** The aircraft can't take on a flight route. */
    NOT_SUPPORTED,
    READY,
    UPLOADING,
    PREPARING,
    ENTER_WAYLINE,
    EXECUTING,
    INTERRUPTED,
    RECOVERING,
    FINISHED,
}
