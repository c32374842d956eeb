package au.com.welvetro.mccsync

import android.content.Context
import android.content.DialogInterface

/** Live stream camera dialog. */
object StreamCamDialog {

    private fun lockListener(context: Context, locked: Boolean,
                             di: DialogInterface, i: Int) {
        // Stores the opposite of the lock state the dialog was opened with.
        LiveLink.setCamLocked(context, !locked)
    }

    private fun backListener(app: App, di: DialogInterface, i: Int) {
        LiveLink.camBack(app)
    }

    fun show(ctx: Context, app: App) {
    }
}
