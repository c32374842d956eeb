package au.com.welvetro.mccsync

/** Whether the simulator banner shows. Both signals count; neither is dropped. */
object SimBannerRules {
    /**
     * When not connected, the banner is hidden whatever the other signals say.
     */
    fun shown(connected: Boolean, simulator: Boolean, simulatedRunFlying: Boolean): Boolean =
        connected && (simulator || simulatedRunFlying)
}
