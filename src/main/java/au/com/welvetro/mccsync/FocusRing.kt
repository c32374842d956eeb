package au.com.welvetro.mccsync

/** The focus ring the camera said it has.
 *  `value` is null when the camera did not report the position. */
data class FocusRing(val min: Int, val max: Int, val value: Int?)
