/*
 * Turns raw MSDK product and camera type names into an AircraftIdentity, and compass and IMU state
 * lists into a Sensor verdict with a message for the operator. identify reads the product type
 * first and only consults the camera type for airframes that need it to pick a code or a Zenmuse
 * payload. A null, UNKNOWN or UNRECOGNIZED value gives a pending identity. compass and imu check
 * in the same order: faults first, then passing states such as calibrating, then good readings,
 * and return null when nothing decides.
 */
package au.com.welvetro.mccsync

/**
 * Maps the MSDK's product and camera type names to an aircraft code and an
 * operator-facing name, and turns compass and IMU states into a [Sensor]
 * reading.
 */
object AircraftModels {

    /**
     * Both compass fault branches use this message, whether the error flag or a state triggered
     * it.
     */
    const val COMPASS_FIX =
        "The compass needs attention. Calibrate it as DJI's app shows, then try again."
    const val IMU_FIX =
        "The aircraft reports an IMU problem. Check its health warnings, or calibrate the IMU as DJI's app shows."

    // Product type to (series name, camera type to (code, name)).
    private val SERIES = mapOf(
        "DJI_MAVIC_3_ENTERPRISE_SERIES" to Pair(
            "Mavic 3 Enterprise series",
            mapOf(
                "M3E" to ("M3E" to "Mavic 3 Enterprise"),
                "M3T" to ("M3T" to "Mavic 3 Thermal"),
                "M3M" to ("M3M" to "Mavic 3 Multispectral"),
                "M3TA" to ("M3TA" to "Mavic 3TA"),
            ),
        ),
        "M30_SERIES" to Pair(
            "Matrice 30 series",
            mapOf(
                "M30" to ("M30" to "Matrice 30"),
                "M30T" to ("M30T" to "Matrice 30T"),
            ),
        ),
        "DJI_MATRICE_4_SERIES" to Pair(
            "Matrice 4 series",
            mapOf(
                "M4E" to ("M4E" to "Matrice 4E"),
                "M4T" to ("M4T" to "Matrice 4T"),
            ),
        ),
        "DJI_MATRICE_4D_SERIES" to Pair(
            "Matrice 4D series",
            mapOf(
                "M4D" to ("M4D" to "Matrice 4D"),
                "M4TD" to ("M4TD" to "Matrice 4TD"),
            ),
        ),
    )

    /**
     * A camera type missing from this map gives a null zenmuse on M300, M350 and M400.
     */
    private val ZENMUSE_CAMS = mapOf(
        "ZENMUSE_H20" to "H20", "ZENMUSE_H20T" to "H20T", "ZENMUSE_H20N" to "H20N",
        "ZENMUSE_H30" to "H30", "ZENMUSE_H30T" to "H30T",
    )

    // The MSDK has not reported a usable value yet.
    private fun waiting(t: String?) = t == null || t == "UNKNOWN" || t == "UNRECOGNIZED"

    /** ProductType (+ the camera the gimbal carries) to an estate identity. */
    fun identify(productType: String?, cameraType: String?): AircraftIdentity {
        // While the product type is pending, nothing else is checked, and the code and name stay
        // empty.
        if (waiting(productType)) return AircraftIdentity("", "", pending = true)
        // An unlisted product falls to the else branch, which gives an empty code and the type
        // name with underscores turned to spaces.
        return when (productType) {
            "DJI_MINI_3_PRO" -> AircraftIdentity("MINI3PRO", "DJI Mini 3 Pro")
            "DJI_MINI_4_PRO" -> AircraftIdentity("MINI4PRO", "DJI Mini 4 Pro")
            "DJI_MINI_3" -> AircraftIdentity("MINI3", "DJI Mini 3")
            "M300_RTK", "M350_RTK" -> {
                val m3xx = if (productType == "M300_RTK") "M300" else "M350"
                val name = if (productType == "M300_RTK") "Matrice 300 RTK" else "Matrice 350 RTK"
                // M300 and M350 wait for a camera type, but M400 below does not, so an unreported
                // camera there just leaves zenmuse null.
                if (waiting(cameraType)) AircraftIdentity(m3xx, name, pending = true)
                else AircraftIdentity(m3xx, name, zenmuse = ZENMUSE_CAMS[cameraType])
            }
            "DJI_MATRICE_400" -> AircraftIdentity("M400", "Matrice 400", zenmuse = ZENMUSE_CAMS[cameraType])
            else -> {
                // Unknown product: show its type name without a code.
                val family = SERIES[productType]
                    ?: return AircraftIdentity("", productType!!.replace('_', ' '))
                // A known series with no camera yet is pending under the series name, for example
                // M30_SERIES gives Matrice 30 series.
                if (waiting(cameraType)) return AircraftIdentity("", family.first, pending = true)
                // Series airframes are told apart by their camera.
                val model = family.second[cameraType]
                    ?: return AircraftIdentity("", "${family.first} (camera ${cameraType!!.replace('_', ' ')})")
                // For example, M30_SERIES with camera M30T gives code M30T and name Matrice 30T.
                AircraftIdentity(model.first, model.second)
            }
        }
    }

    // Returns null when neither the error flag nor the states decide.
    fun compass(hasError: Boolean?, states: List<String>?): Sensor? {
        // A null list counts as empty, so with a null flag the result is null.
        val states = states.orEmpty()
        return when {
            // Faults are checked before hasError == false, so a false flag cannot hide a bad
            // state.
            hasError == true -> Sensor(false, COMPASS_FIX)
            states.any { it in COMPASS_BAD } -> Sensor(false, COMPASS_FIX)
            states.any { it == "CALIBRATING" } -> Sensor(false, "The compass is calibrating. Wait for it to finish.")
            hasError == false -> Sensor(true)
            // This needs a non-empty list whose states all appear in COMPASS_GOOD, so any unlisted
            // state leaves the result null.
            states.isNotEmpty() && states.all { it in COMPASS_GOOD } -> Sensor(true)
            else -> null
        }
    }

    // Returns null when the states do not decide.
    fun imu(sensorStates: List<String>?, warmingUp: Boolean?): Sensor? {
        val states = sensorStates.orEmpty()
        return when {
            states.any { it in IMU_BAD } -> Sensor(false, IMU_FIX)
            states.any { it == "CALIBRATING" } -> Sensor(false, "The IMU is calibrating. Wait for it to finish.")
            // Warming up counts whether it comes from the flag or from a state.
            warmingUp == true || states.contains("WARMING_UP") ->
                Sensor(false, "The IMU is warming up. Wait a minute, then try again.")
            states.any { it == "IN_MOTION" } ->
                Sensor(false, "Keep the aircraft still on the ground while it checks its IMU.")
            // There is no error flag here, so an empty or null list gives null unless warmingUp is
            // true.
            states.isNotEmpty() && states.all { it in IMU_GOOD } -> Sensor(true)
            else -> null
        }
    }

    /**
     * These sets are declared after the functions, but they are set up with the object before any
     * of its functions can run.
     */
    private val COMPASS_BAD = setOf(
        "DISCONNECTED", "UNCALIBRATED", "DATA_EXCEPTION",
        "SERIOUS_MODULUS", "CALIBRATION_FAILED", "DIRECTION_EXCEPTION",
    )
    private val COMPASS_GOOD = setOf("NORMAL_MODULUS", "WEAK_MODULUS")
    private val IMU_GOOD = setOf("NORMAL_BIAS", "MEDIUM_BIAS")
    private val IMU_BAD = setOf("DISCONNECTED", "DATA_EXCEPTION", "CALIBRATION_FAILED", "LARGE_BIAS")
}
