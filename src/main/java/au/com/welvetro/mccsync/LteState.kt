package au.com.welvetro.mccsync

// LTE dongle, SIM and signal state of the aircraft and the remote controller.
data class LteState(
  val aircraftDongle: Boolean,
  val rcDongle: Boolean,
  val aircraftSim: Boolean?,
  val rcSim: Boolean?,
  val on: Boolean?,
  val bars: Int?,
  val authNeeded: Boolean
)
