package au.com.welvetro.mccsync

/** Last-known settings state; every field is null (or empty) until reported. */
data class P2SettingsState(
    val multipleFlightModes: Boolean? = null,
    val coordinatedTurn: Boolean? = null,
    val findMyDrone: Boolean? = null,
    val landingProtection: Boolean? = null,
    val compassError: Boolean? = null,
    val compassCalibration: String? = null,
    val imuCount: Int? = null,
    val compassCount: Int? = null,
    val batteryMv: Int? = null,
    val batteryTempC: Double? = null,
    val cellsMv: List<Int> = emptyList(),
    val batteryCycles: Int? = null,
    val batterySerial: String? = null,
    val linking: String? = null,
)
