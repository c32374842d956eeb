package au.com.welvetro.mccsync

/**
 * Fixed user-facing text stating that the camera is unavailable.
 */
const val NO_CAMERA = "The camera isn't available in this copy of Example Pilot."
