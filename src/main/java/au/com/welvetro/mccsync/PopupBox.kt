package au.com.welvetro.mccsync

/** A popup's on-screen bounds. */
data class PopupBox(val left: Float, val top: Float, val right: Float, val bottom: Float)
