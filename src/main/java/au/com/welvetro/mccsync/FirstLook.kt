package au.com.welvetro.mccsync

import android.os.Handler

/**
 * Waits a moment for the app to be called from outside before opening our own list.
 * If nothing has answered by then, the list is shown.
 */
class FirstLook(
    private val main: Handler,
    private val waitMs: Long = WAIT_MS,
    private val ownList: () -> Unit,
) {
    private var answered = false
    private var shown = false

    private val timer = Runnable {

        // Only show the list if nothing answered first.
        if (!answered) {
            // Recorded so that a later answered() can tell the caller the list is already open.
            shown = true
            ownList()
        }
    }

    /** Begin waiting; the list opens after [waitMs] unless answered first. */
    fun start() {
        main.postDelayed(timer, waitMs)
    }

    /**
     * The app has been called from outside. Cancels the wait and returns whether the list
     * was already shown.
     */
    fun answered(): Boolean {
        // Set before cancelling, so a timer that still runs afterwards will not open the list.
        answered = true
        main.removeCallbacks(timer)
        return shown
    }

    companion object {
        const val WAIT_MS = 1_500L
    }
}
