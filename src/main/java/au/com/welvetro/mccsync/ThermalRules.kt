package au.com.welvetro.mccsync

/**
 * Maps raw thermal [ThermalControls] values to what is shown to the user, and validates their own
 * edits before they are sent.
 *
 * Raw strings are mapped to readable words here or in [IrWords]; the only [IrWords] hooks used
 * here are [IrWords.temp]/[IrWords.tempNum].
 */
object ThermalRules {
    /** Side by side, reported by the camera as display "PIP" with pip "SIDE_BY_SIDE"
     * (see [displayNow]/[displayKeys]). */
    const val SBS = "SBS"

    /** The display modes the camera accepts. */
    val DISPLAYS = listOf("THERMAL_ONLY", "VISUAL_ONLY", "PIP", "MSX")

    /** The positions the picture-in-picture inset can sit at. */
    val PIP_POSITIONS = listOf(
        "LEFT_TOP", "CENTER_TOP", "RIGHT_TOP",
        "LEFT_CENTER", "CENTER", "RIGHT_CENTER",
        "LEFT_BOTTOM", "CENTER_BOTTOM", "RIGHT_BOTTOM",
        "LINK_UP",
    )

    /** Units the isotherm thresholds are expressed in. */
    val ISO_UNITS = listOf("PERCENTAGE", "CELSIUS")

    /** Flat-field-correction modes. */
    val FFC_MODES = listOf("AUTO", "MANUAL")

    /** Measurement modes: off, then spot, region, and centre-point metering. */
    val MEASURE_MODES = listOf("DISABLED", "SPOT", "REGION", "CENTRAL_POINT_METERING")

    /** Scene presets. */
    val SCENES = listOf(
        "DEFAULT", "LINEAR", "SEA_SKY", "OUTDOOR", "INDOOR",
        "INSPECTION", "MANUAL", "PROFILE1", "PROFILE2", "PROFILE3",
    )

    /** Digital zoom factors, X1-X64. */
    val DIGITAL_ZOOMS = listOf(
        "FACTOR_X1", "FACTOR_X2", "FACTOR_X4", "FACTOR_X8",
        "FACTOR_X16", "FACTOR_X32", "FACTOR_X64",
    )

    /** The display as the camera calls it, with the "PIP"-plus-pip=="SIDE_BY_SIDE" combination
     * reported as [SBS] so it is picked and read as its own thing. Null when unreported or not one
     * of [DISPLAYS]. */
    fun displayNow(t: ThermalControls): String? = when {
        // This must be checked before the plain display check, because "PIP" is also in DISPLAYS
        // and side by side would otherwise read as plain PIP.
        t.display == "PIP" && t.pip == "SIDE_BY_SIDE" -> SBS
        t.display in DISPLAYS -> t.display
        else -> null
    }

    /** The wire keys that show [choice]: a [DISPLAYS] key alone, [SBS] as PIP-plus-side-by-side,
     * plain PIP keeping an active inset layout or defaulting it to bottom right, anything else
     * nothing. */
    fun displayKeys(choice: String, t: ThermalControls): List<Pair<String, String>> = when (choice) {
        // Both keys are sent because the camera only shows side by side as PIP plus this pip
        // value.
        SBS -> listOf("display" to "PIP", "pip" to "SIDE_BY_SIDE")
        "PIP" -> listOf("display" to "PIP") +
            if (t.pip == null || t.pip == "SIDE_BY_SIDE" || t.pip == "UNKNOWN")
                // Plain PIP needs a real inset position. A null, UNKNOWN or SIDE_BY_SIDE pip gets
                // RIGHT_BOTTOM, and any other inset is kept by sending no pip key.
                listOf("pip" to "RIGHT_BOTTOM") else emptyList()
        in DISPLAYS -> listOf("display" to choice)
        else -> emptyList()
    }

    /** Display choices as (key, word) for a list picker. Empty when the display is unknown, absent
     * or unsettable. */
    fun displayChoices(t: ThermalControls): List<Pair<String, String>> =
        if (t.display == null || t.displayExists == false || t.displaySettable == false) emptyList()
        else listOf(
            "THERMAL_ONLY" to "IR",
            "VISUAL_ONLY" to "Visible",
            SBS to "Side by side",
            "PIP" to "Picture in picture",
            "MSX" to "MSX",
        )

    /** A PIP inset position (RIGHT_BOTTOM) as a place (`Bottom right`); the raw value for an
     * unknown one. */
    fun pipWord(p: String): String = when (p) {
        "LEFT_TOP" -> "Top left"
        "CENTER_TOP" -> "Top centre"
        "RIGHT_TOP" -> "Top right"
        "LEFT_CENTER" -> "Middle left"
        "CENTER" -> "Centre"
        "RIGHT_CENTER" -> "Middle right"
        "LEFT_BOTTOM" -> "Bottom left"
        "CENTER_BOTTOM" -> "Bottom centre"
        "RIGHT_BOTTOM" -> "Bottom right"
        "LINK_UP" -> "Link up"
        else -> p
    }

    /** The selectable gains only, without the UNKNOWN placeholder. */
    fun gains(t: ThermalControls): List<String> = t.gains.filter { it != "UNKNOWN" }

    /** A gain's natural name; the raw name for an unknown one. */
    fun gainWord(g: String): String = when (g) {
        "LOW" -> "Low"
        "HIGH" -> "High"
        "AUTO" -> "Auto"
        "SUPER_CLEAR" -> "Super clear"
        else -> g
    }

    /** The temperature span for the current gain: Low's [gainRange[0], gainRange[1]], High's
     * [gainRange[2], gainRange[3]]; null for any other gain or without a full gainRange. */
    fun gainSpan(t: ThermalControls): Pair<Double, Double>? {
        val r = t.gainRange ?: return null
        // gainRange must hold low min, low max, high min and high max; a shorter list gives no
        // span.
        if (r.size < 4) return null
        return when (t.gain) {
            "LOW" -> r[0] to r[1]
            "HIGH" -> r[2] to r[3]
            else -> null
        }
    }

    /** The temperature line the bar shows: the gain's name followed by the gain's span, or the
     * live min-max span when the gain has none. */
    fun barLine(t: ThermalControls): String {
        val name = t.gain?.let(::gainWord).orEmpty()
        val range = gainSpan(t)?.let { (lo, hi) -> "${IrWords.tempNum(lo)} - ${IrWords.temp(hi)}" }
            ?: run {
                // The live fallback needs both ends; with only one, no range is shown.
                val lo = t.minC
                val hi = t.maxC
                if (lo != null && hi != null) "${IrWords.tempNum(lo)} - ${IrWords.temp(hi)}" else ""
            }
        // Blank parts are dropped so a missing name or range leaves no stray separator.
        return listOf(name, range).filter { it.isNotBlank() }.joinToString("  ")
    }

    /** The palette's fill ramp as ARGB colours: white hot runs black to white, black hot the
     * reverse; null for any other palette. */
    fun paletteRamp(p: String?): IntArray? = when {
        // 0xFF000000 is a Long literal above Int.MAX_VALUE. toInt keeps the bit pattern, giving
        // opaque black as a negative Int.
        p == "WHITE_HOT" -> intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt())
        p == "BLACK_HOT" -> intArrayOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt())
        else -> null
    }

    /** The infrared ratio: the camera value when reported, else derived from the digital zoom,
     * else null. */
    fun irRatio(t: ThermalControls): Double? = t.irRatio
        ?: t.zoom?.removePrefix("FACTOR_X")?.toDoubleOrNull()

    /** The measure choices as (key, word): off, then spot and area each only when the camera
     * doesn't say they don't exist, then centre-point metering. Empty when the mode is unknown. */
    fun measureChoices(t: ThermalControls): List<Pair<String, String>> = when {
        t.measure == null -> emptyList()
        else -> buildList {
            add("DISABLED" to "Off")
            // A null flag still offers the choice; only an explicit false hides it.
            if (t.pointExists != false) add("SPOT" to "Spot")
            if (t.areaExists != false) add("REGION" to "Area")
            add("CENTRAL_POINT_METERING" to "Centre point")
        }
    }

    /**
     * Checks the value an isotherm [which] ("upper"/"middle"/"lower") would take at [v]: 0-100 under
     * percentage units, otherwise the current gain's span where known, and unbounded otherwise.
     * Null when [v] is outside that range, or when the three would break lower <= middle <= upper;
     * else [v] itself.
     */
    fun isoValue(t: ThermalControls, which: String, v: Int): Int? {
        val lo: Int
        val hi: Int
        if (t.isoUnit == "PERCENTAGE") {
            lo = 0; hi = 100
        } else {
            val span = gainSpan(t)
            if (span == null) {
                // With no known span, any Int passes this step and only the ordering checks apply.
                lo = Int.MIN_VALUE; hi = Int.MAX_VALUE
            } else {
                // The span is widened outward to whole degrees so fractional ends don't reject
                // valid integers. For example, -20.4 to 150.2 allows -21 to 151.
                lo = kotlin.math.floor(span.first).toInt(); hi = kotlin.math.ceil(span.second).toInt()
            }
        }
        if (v !in lo..hi) return null
        // Only the threshold being edited takes the candidate value; the other two keep their
        // current values. An unrecognised [which] leaves all three current.
        val low = if (which == "lower") v else t.isoLower
        val mid = if (which == "middle") v else t.isoMiddle
        val up = if (which == "upper") v else t.isoUpper
        // A null threshold skips any comparison that involves it.
        if (low != null && mid != null && low > mid) return null
        if (mid != null && up != null && mid > up) return null
        // This catches lower above upper when middle is null and the two checks above were
        // skipped.
        if (low != null && up != null && low > up) return null
        return v
    }
}
