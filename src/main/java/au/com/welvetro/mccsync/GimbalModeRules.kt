package au.com.welvetro.mccsync

/** Gimbal extras: step-pitch actions (gimbal down) + look-at-PinPoint (face the laid marker) */
object GimbalModeRules {
  /** label -> gimbal pitch mode name */
  val CHOICES = listOf("Gimbal Recenter" to "PITCH_YAW", "Gimbal down" to "PITCH_UP_OR_DOWN_WITH_YAW_CENTER")
  const val LOOK_AT = "View PinPoint"
  /**
   * RECENTER and DOWN match the labels in CHOICES.
   */
  const val RECENTER = "Gimbal Recenter"
  const val DOWN = "Gimbal down"
  /** the gimbal mode choices are shown only while the aircraft is connected */
  fun shown(st: AircraftState) = st.connected
  /** unable reason string when a look isn't actionable, else null */
  fun lookAtRefusal(st: AircraftState) =
    if (!st.flying) "Aircraft not taken off. Unable to face Pin Point" else null
  /**
   * Same text that lookAtRefusal returns when the aircraft is not flying.
   */
  const val NOT_FLYING = "Aircraft not taken off. Unable to face Pin Point"
}
