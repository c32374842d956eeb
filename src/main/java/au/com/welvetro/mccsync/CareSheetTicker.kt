package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.os.Handler

/**
 * The care wait is 8 seconds. CareSheetTicker keeps repainting until 500 ms past it.
 */
const val CARE_WAIT_MS = 8000L

/** Repaint the care sheet every 500 ms while it waits. It stops itself
 *  once the sheet is no longer showing. */
internal class CareSheetTicker(
  private val dlg: AlertDialog,
  private val start: Long,
  private val h: Handler,
  private val msg: (Long) -> CharSequence
) : Runnable {
  override fun run() {
    // Once the dialog is dismissed, no further tick is posted and the chain ends.
    if (!dlg.isShowing) return
    val elapsed = System.currentTimeMillis() - start
    dlg.setMessage(msg(elapsed))
    // A bounded wait, so the handler does not keep the Activity alive.
    if (elapsed < CARE_WAIT_MS + 500L)
      h.postDelayed(this, 500)
  }
}
