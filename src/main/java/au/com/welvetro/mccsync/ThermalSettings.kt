/*
 * Builds the thermal camera's settings rows from a ThermalControls snapshot and turns operator
 * edits back into camera writes. rows adds a row only for what the camera reports, and some rows
 * depend on others: the display mode, the isotherm switch and the automatic atmospheric flag.
 * Every row id starts with "ir." and uses TAB. An edited number goes through toCamera, which
 * converts it to camera units, and then through apply, which sends it. Temperatures are shown in
 * °F or °C according to IrWords.isF() and are converted back to Celsius on the way out.
 */
package au.com.welvetro.mccsync

import java.util.Locale

// Rows for the thermal camera's settings page, and how edits made on it are
// sent back to the camera.
object ThermalSettings {
    /**
     * Every row built here carries this tab key, so they all group on one page.
     */
    const val TAB = "ir"

    /**
     * The "ir." prefix is what apply and toCamera match on, and apply strips it before writing.
     */
    private fun choiceSetting(id: String, label: String, value: String?,
                              options: List<Pair<String, String>>, note: String = ""): CamSetting =
        CamSetting("ir.$id", TAB, label, "choice", options, value, note)

    /**
     * A null state leaves the value null, so the row shows no current position rather than off.
     */
    private fun switchSetting(id: String, label: String, on: Boolean?, note: String = ""): CamSetting =
        CamSetting("ir.$id", TAB, label, "switch", value = on?.let { if (it) "on" else "off" }, note = note)

    // A measured quantity, with its unit shown next to the entry.
    private fun numberSetting(id: String, label: String, v: Double?,
                              min: Double?, max: Double?, step: Double, unit: String,
                              note: String = ""): CamSetting =
        CamSetting("ir.$id", TAB, label, "number", value = v?.let { num(it, step) },
            min = min, max = max, step = step, unit = unit, note = note)

    // As many decimals as the step needs.
    fun num(v: Double, step: Double): String = when {
        // A step of 1 or more rounds to a whole number, so 12.6 shows as "13".
        step >= 1.0 -> Math.round(v).toString()
        // Locale.ROOT keeps a dot as the decimal mark whatever the device locale, so 1.234 with
        // step 0.1 shows as "1.2". An emissivity of 0.9 with step 0.01 shows as "0.90".
        step >= 0.1 -> "%.1f".format(Locale.ROOT, v)
        else -> "%.2f".format(Locale.ROOT, v)
    }

    // The camera works in Celsius. Temperatures are shown and typed in the
    // display's unit and converted at the boundary.
    fun shownTemp(c: Double): Double = if (IrWords.isF()) c * 9 / 5 + 32 else c
    /**
     * This reverses shownTemp. In Fahrenheit, 20 °C shows as 68, and a typed 68 gives (68 - 32) *
     * 5 / 9 = 20.
     */
    fun fromShownTemp(v: Double): Double = if (IrWords.isF()) (v - 32) * 5 / 9 else v
    fun tempUnit(): String = if (IrWords.isF()) "\u00B0F" else "\u00B0C"

    // Builds the settings rows from what the camera reports.
    fun rows(t: ThermalControls): List<CamSetting> {
        val out = mutableListOf<CamSetting>()
        val disp = ThermalRules.displayChoices(t)
        // The display row is left out when ThermalRules offers no display choices.
        if (disp.isNotEmpty()) out.add(choiceSetting("display", "Display", ThermalRules.displayNow(t), disp))

        // The inset position only applies to picture in picture, the MSX
        // level only to MSX.
        val slot = t.pip
        // The position row needs PIP display and a reported slot, and is skipped when the slot is
        // SIDE_BY_SIDE.
        if (t.display == "PIP" && slot != "SIDE_BY_SIDE" && slot != null)
            out.add(choiceSetting("pip", "Picture in picture position", slot,
                ThermalRules.PIP_POSITIONS.map { it to ThermalRules.pipWord(it) }))
        if (t.display == "MSX" && t.msx != null)
            // No bounds are given, so the row carries no min or max.
            out.add(numberSetting("msx", "MSX level", t.msx.toDouble(), null, null, 1.0, ""))

        if (t.palettes.isNotEmpty())
            out.add(choiceSetting("palette", "Palette", t.palette, t.palettes.map { it to IrWords.palette(it) }))
        val gains = ThermalRules.gains(t)
        if (gains.isNotEmpty())
            // The note gives the gain's temperature span when gainSpan returns one, and is empty
            // otherwise.
            out.add(choiceSetting("gain", "Gain mode", t.gain,
                gains.map { it to ThermalRules.gainWord(it) }, ThermalRules.gainSpan(t)?.let { "Range ${IrWords.tempNum(it.first)} - ${IrWords.temp(it.second)}" } ?: ""))
        val iso = t.isotherm
        if (iso != null) {
            out.add(switchSetting("isotherm", "Isotherm", iso))
            if (iso) {
                t.isoUnit?.let {
                    out.add(choiceSetting("iso_unit", "Isotherm unit", it,
                        ThermalRules.ISO_UNITS.map { u -> u to (if (u == "PERCENTAGE") "%" else "\u00B0C") }))
                }
                // Any isotherm unit other than PERCENTAGE is labelled °C. These values are shown
                // as reported, without the Fahrenheit conversion.
                val isoU = if (t.isoUnit == "PERCENTAGE") "%" else "\u00B0C"
                t.isoUpper?.let { out.add(numberSetting("iso_upper", "Isotherm upper", it.toDouble(), null, null, 1.0, isoU)) }
                t.isoMiddle?.let { out.add(numberSetting("iso_middle", "Isotherm middle", it.toDouble(), null, null, 1.0, isoU)) }
                t.isoLower?.let { out.add(numberSetting("iso_lower", "Isotherm lower", it.toDouble(), null, null, 1.0, isoU)) }
            }
        }
        // A null ffcSupported counts as supported. Only an explicit false hides the row.
        if (t.ffcSupported != false && t.ffcMode != null)
            out.add(choiceSetting("ffc_mode", "FFC", t.ffcMode,
                ThermalRules.FFC_MODES.map { it to (if (it == "AUTO") "Auto" else "Manual") }))

        // FFC calibration is a command, not a stored value.
        out.add(CamSetting("ir.ffc", TAB, "FFC calibration", "action",
            options = listOf("go" to "Calibrate"),
            confirm = "Run the thermal camera's FFC calibration now?"))

        val meas = ThermalRules.measureChoices(t)
        if (meas.isNotEmpty())
            out.add(choiceSetting("measure", "Temperature measurement", t.measure, meas,
                "Spot: tap the picture. Area: drag a box on it."))

        // The scene row appears if the camera says scenes exist or if it reports a current scene.
        if (t.sceneExists == true || t.scene != null)
            out.add(choiceSetting("scene", "Scene", t.scene,
                ThermalRules.SCENES.map { it to sceneWord(it) }))

        // Here too, only an explicit false for superResExists hides the switch.
        if (t.superResExists != false && t.superRes != null)
            out.add(switchSetting("super_res", "Super resolution", t.superRes))
        if (t.tempData != null) out.add(switchSetting("temp_data", "Temperature data", t.tempData))
        t.emissivity?.let {
            val r = t.emissivityRange
            // Range entries 0 and 1 become min and max. A missing entry leaves that bound open.
            out.add(numberSetting("emissivity", "Emissivity", it, r?.getOrNull(0), r?.getOrNull(1), 0.01, ""))
        }
        t.distanceCm?.let {
            // The camera talks centimetres. People talk metres.
            val r = t.distanceRangeCm
            // 350 cm shows as 3.5 m. toCamera turns a typed 3.5 back into 350.
            out.add(numberSetting("distance", "Target distance", it / 100.0,
                r?.getOrNull(0)?.let { c -> c / 100.0 }, r?.getOrNull(1)?.let { c -> c / 100.0 }, 0.1, "m"))
        }
        // No manual atmospheric temperature while the camera sets it
        // automatically.
        if (t.atmosAuto != null) out.add(switchSetting("atmos_auto", "Atmospheric temperature automatic", t.atmosAuto))
        t.atmosC?.let {
            // The manual value is hidden only when atmosAuto is true. A false or unknown flag
            // still shows it.
            if (t.atmosAuto != true) out.add(numberSetting("atmos", "Atmospheric temperature", shownTemp(it), null, null, 1.0, tempUnit()))
        }
        t.atmosTransmission?.let {
            // Transmission is a fraction, bounded from 0 to 1.
            out.add(numberSetting("atmos_trans", "Atmospheric transmission", it, 0.0, 1.0, 0.01, ""))
        }
        t.humidity?.let { out.add(numberSetting("humidity", "Humidity", it.toDouble(), 0.0, 100.0, 1.0, "%")) }
        t.backgroundC?.let { out.add(numberSetting("background", "Background temperature", shownTemp(it), null, null, 1.0, tempUnit())) }
        t.windowTransmission?.let { out.add(numberSetting("window_trans", "Window transmission", it, 0.0, 1.0, 0.01, "")) }
        t.windowC?.let { out.add(numberSetting("window", "Window temperature", shownTemp(it), null, null, 1.0, tempUnit())) }
        t.windowReflection?.let { out.add(numberSetting("window_refl", "Window reflection", it, 0.0, 1.0, 0.01, "")) }
        t.windowReflectedC?.let { out.add(numberSetting("window_refl_t", "Window reflected temperature", shownTemp(it), null, null, 1.0, tempUnit())) }
        // The reset is offered once any measurement parameter is known.
        val any = listOf(t.emissivity, t.distanceCm, t.atmosC, t.humidity, t.backgroundC).any { it != null }
        // The check covers only emissivity, distance, atmospheric temperature, humidity and
        // background temperature.
        if (any) out.add(CamSetting("ir.reset_ext", TAB, "Measurement parameters", "action",
            options = listOf("go" to "Reset all"),
            confirm = "Reset every measurement parameter to the camera's own defaults?"))

        // minOrNull and maxOrNull make the bounds independent of the range list's order. An empty
        // list leaves both bounds open.
        t.dualH?.let { out.add(numberSetting("dual_h", "Side by side alignment, across", it.toDouble(), t.dualHRange?.minOrNull()?.toDouble(), t.dualHRange?.maxOrNull()?.toDouble(), 1.0, "")) }
        t.dualV?.let { out.add(numberSetting("dual_v", "Side by side alignment, up and down", it.toDouble(), t.dualVRange?.minOrNull()?.toDouble(), t.dualVRange?.maxOrNull()?.toDouble(), 1.0, "")) }

        t.burnProtect?.let { out.add(switchSetting("burn_protect", "Sensor burn protection", it)) }
        t.burnShutter?.let { out.add(switchSetting("burn_shutter", "Burn protection shutter", it)) }
        return out
    }

    /**
     * The id is the full row id with its "ir." prefix. The value should already have passed
     * through toCamera where that applies, and done is handed on to the aircraft call or to chain.
     */
    fun apply(air: Aircraft, t: ThermalControls, id: String, value: String,
              done: (String?) -> Unit) {
        // A display change may take several writes, sent one after another.
        if (id == "ir.display") {
            // ThermalRules.displayKeys turns the chosen display into the ordered key and value
            // writes it needs.
            chain(air, ThermalRules.displayKeys(value, t), done)
            return
        }
        if (id == "ir.ffc") { air.triggerFfc(done); return }   // a command, not a stored value
        // The key is the id without its prefix, so "ir.palette" is written as "palette".
        air.setThermal(id.removePrefix("ir."), value, done)
    }

    /**
     * An empty list completes at once with done(null).
     */
    private fun chain(air: Aircraft, steps: List<Pair<String, String>>, done: (String?) -> Unit) {
        if (steps.isEmpty()) { done(null); return }
        // Each write starts only after the previous one reports no error. The first error stops
        // the chain and goes to done, and the writes after it are never sent.
        air.setThermal(steps[0].first, steps[0].second) { err ->
            if (err != null) done(err) else chain(air, steps.drop(1), done)
        }
    }

    // A readable name for a scene value.
    fun sceneWord(s: String): String = when (s) {
        "SEA_SKY" -> "Sea / sky"
        "PROFILE1" -> "Profile 1"
        "PROFILE2" -> "Profile 2"
        "PROFILE3" -> "Profile 3"
        else -> s.lowercase().replaceFirstChar { it.uppercase() }
    }

    // The number the operator typed, converted to what the camera works in.
    fun toCamera(id: String, typed: String, t: ThermalControls, min: Double?, max: Double?): String? {
        // A comma is taken as the decimal mark, so "0,95" reads as 0.95. Text that doesn't parse
        // returns null.
        val v = typed.trim().replace(',', '.').toDoubleOrNull() ?: return null
        // The 1e-9 margin lets a value that sits exactly on a bound pass despite floating-point
        // rounding. Out-of-range input returns null.
        if ((min != null && v < min - 1e-9) || (max != null && v > max + 1e-9)) return null
        // Distance goes from metres to whole centimetres, and the four temperatures go back to
        // Celsius with two decimals. Isotherm levels go through ThermalRules.isoValue with the
        // suffix, such as "upper", and give null if that does. Counted values are rounded, and
        // anything else is sent as the parsed Double, so 0.95 becomes "0.95".
        return when (id) {
            "ir.distance" -> Math.round(v * 100).toString()
            "ir.window", "ir.window_refl_t", "ir.background", "ir.atmos" -> "%.2f".format(Locale.ROOT, fromShownTemp(v))
            "ir.iso_upper", "ir.iso_middle", "ir.iso_lower" -> ThermalRules.isoValue(t, id.removePrefix("ir.iso_"), Math.round(v).toInt())?.toString()
            "ir.msx", "ir.humidity", "ir.dual_h", "ir.dual_v" -> Math.round(v).toString()
            else -> v.toString()
        }
    }
}
