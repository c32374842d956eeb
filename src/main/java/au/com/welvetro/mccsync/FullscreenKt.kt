@file:JvmName("FullscreenKt")

package au.com.welvetro.mccsync

import android.app.AlertDialog

/**
 * Shows the builder's dialog full screen, through [Fullscreen.show].
 */
fun AlertDialog.Builder.showFull(): AlertDialog = Fullscreen.show(this)
