package au.com.welvetro.mccsync

/**
 * Feature-family gates: a family is enabled only when its flag is true.
 */
object Proven {
  /**
   * Flags are const, so their values are fixed into callers at build time; changing one needs a
   * rebuild.
   */
  const val STREAM_CAMERA_SWITCH = true
  const val STREAM_CAMERA_REQUESTS = false

  const val ASL_ROUTES = false
  const val M3TA_ROUTES = false
  const val M400_ROUTES = false
  const val MULTI_FLIGHT_MODES = true

  const val GAIN_EXPO_SET = false

  const val RC_CALIBRATE = true
  const val AIRSENSE_HEIGHT = false
  const val HD_CHANNEL_PICK = false
  const val OWN_RTMP = false
  const val RTSP = false

  const val GEO_UNLOCK = false

  const val FIND_MY_DRONE = false
}
