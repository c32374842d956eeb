package au.com.welvetro.mccsync

import android.app.AlertDialog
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

    /** The live stream's camera and the last switch Portal made, with a way back to the main camera;
     *  the lock only where Portal may ask for cameras (Proven.STREAM_CAMERA_REQUESTS). */
    fun show(ctx: Context, app: App) {
        val locked = LiveLink.camLocked(ctx)
        AlertDialog.Builder(ctx)
            .setTitle("Live stream camera")
            .setMessage(LiveLink.camNotice.ifBlank { "Live stream shows ${StreamCam.label(LiveLink.streamCam)}." })
            .apply { if (Proven.STREAM_CAMERA_REQUESTS) setPositiveButton(if (locked) "Let Portal switch cameras" else "Keep this camera") { di, i -> lockListener(ctx, locked, di, i) } }
            .setNeutralButton("Back to Camera") { di, i -> backListener(app, di, i) }
            .setNegativeButton("Close", null)
            .showFull()
    }
}
