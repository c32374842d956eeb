package au.com.welvetro.mccsync

/**
 * Holds the time, in milliseconds, at which the last shot was recorded.
 */
object WorkNow {
	@Volatile var lastShotMs = 0L
}
