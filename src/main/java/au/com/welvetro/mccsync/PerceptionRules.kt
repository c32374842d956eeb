package au.com.welvetro.mccsync

/**
 * Pure, framework-free logic behind the obstacle-sensor ring and the avoidance
 * settings: ring shapes, per-side sensor states and the avoidance type choices.
 */
object PerceptionRules {

    /** The horizontal sectors, clockwise from the nose. */
    val SIDES = listOf("FRONT", "RIGHT", "BACK", "LEFT")
    /**
     * Horizontal sides come first, then UP and DOWN; live builds its working map in this order.
     */
    val ALL_SIDES = SIDES + listOf("UP", "DOWN")

    const val DJI_DANGER = -0x11D4D6
    const val DJI_HSI_MAIN = -0x33660056
    const val DJI_HSI_AVOID = -0x33002080
    const val DJI_HSI_BARRIER = -0x33118789
    const val DJI_WARN = -0x3FFD

    /** Readings below this distance (metres) are drawn as part of a band. */
    const val HSI_VISIBLE_M = 16.0

    /** Avoidance behaviour type to its display label. */
    val AVOID_LABELS = linkedMapOf(
        "BRAKE" to "Brake",
        "BYPASS" to "Avoid",
        "CLOSE" to "Off",
    )

    val AVOID_NO_AIRCRAFT = listOf("BRAKE", "CLOSE")

    /** How far (metres) the ring draws single readings for this model. */
    fun senseM(model: String?): Double = when {
        tofModel(model) -> HSI_VISIBLE_M
        // Checked before the "M30" prefix, since "M300" and "M350" also start with "M30"; ToF
        // models are matched even earlier.
        model.orEmpty().uppercase().startsWith("M300") ||
            model.orEmpty().uppercase().startsWith("M350") -> 40.0
        model.orEmpty().uppercase().startsWith("M30") -> 33.0
        else -> HSI_VISIBLE_M
    }

    /** Mavic 3 Enterprise and Mini 3 models. */
    fun tofModel(model: String?): Boolean =
        model.orEmpty().uppercase() in setOf("M3E", "M3T", "M3M", "M3TA", "MINI3", "MINI3PRO")

    /**
     * Turns the per-slice distances into ring shapes. Consecutive slices closer than
     * [HSI_VISIBLE_M] form a band coloured by the band's nearest reading; other
     * readings within [senseM] are drawn as single slices.
     */
    fun shapes(slices: List<Double?>, warn: Double, brake: Double, senseM: Double): List<Shape> {
        val out = ArrayList<Shape>()
        val n = slices.size
        // A null slice is never part of a band.
        val inBand = BooleanArray(n) { slices[it]?.let { d -> d < HSI_VISIBLE_M } == true }

        // With warn 10 and brake 3, a nearest reading of 12 m gives DJI_HSI_MAIN, 6 m gives
        // DJI_HSI_AVOID and 5 m gives DJI_HSI_BARRIER.
        fun bandColor(m: Double): Int =
            if (m > warn) DJI_HSI_MAIN else if (m > brake + 2) DJI_HSI_AVOID else DJI_HSI_BARRIER

        var run = ArrayList<Int>()

        fun flush() {
            if (run.isEmpty()) return
            // Band slices are never null, so the !! holds. The whole band takes the colour of its
            // nearest reading.
            val color = bandColor(run.minOf { slices[it]!! })
            for (i in run) out.add(Shape(i, slices[i]!!, true, color))
            run = ArrayList()
        }

        // This is the first slice outside any band. It is null when every slice is in a band or
        // the list is empty.
        val start = (0 until n).firstOrNull { !inBand[it] }
        if (start == null) {
            // Every slice is close: one band all the way round.
            val min = slices.filterNotNull().minOrNull() ?: return out
            val color = bandColor(min)
            for (i in 0 until n) out.add(Shape(i, slices[i]!!, true, color))
            return out
        }
        // Walk once round the ring starting after a slice outside any band, so no band is split.
        for (k in 1..n) {
            // The walk ends on start itself. With n 8 and start 2 it visits 3..7, 0, 1, 2, so a
            // band wrapping past slice 0 stays one run. Shapes come out in walk order, not by
            // slice index.
            val i = (start + k) % n
            val d = slices[i]
            if (inBand[i]) {
                run.add(i)
            } else {
                flush()
                // Readings outside a band are at least HSI_VISIBLE_M, so when senseM is 16 only a
                // reading of exactly 16 m is drawn. Single slices never get DJI_HSI_BARRIER.
                if (d != null && d <= senseM) {
                    out.add(Shape(i, d, false, if (d > warn) DJI_HSI_MAIN else DJI_HSI_AVOID))
                }
            }
        }
        flush()
        return out
    }

    /**
     * BYPASS counts as on even when horizontal is false, and null counts as off.
     */
    fun avoidanceOn(a: Avoidance?): Boolean = a != null && (a.horizontal || a.type == "BYPASS")

    /**
     * Per-side status label and colour for the horizontal sides. Sides that are
     * working while avoidance is on (outside the sport/attitude multi-mode case)
     * are left out.
     */
    fun sides(a: Avoidance?, fcMode: String?, multiModes: Boolean?, model: String?): Map<String, Pair<String, Int>> {
        val h = a ?: return emptyMap()
        val on = avoidanceOn(h)
        // Needs multiModes to be exactly true, with the mode GPS_SPORT or ATTI.
        val bothAxes = multiModes == true && (fcMode == "GPS_SPORT" || fcMode == "ATTI")
        val tof = tofModel(model)
        return buildMap {
            for (side in SIDES) {
                // A missing or null entry counts as not working.
                val stream = h.working[side] == true
                if (on && !bothAxes && stream) continue
                put(
                    side,
                    when {
                        // When off, every horizontal side is OFF. When on, outside bothAxes,
                        // non-ToF models flag non-working sides as TOF.
                        !on -> "OFF" to DJI_DANGER
                        !bothAxes && !tof -> "TOF" to DJI_WARN
                        else -> "NA" to DJI_DANGER
                    },
                )
            }
        }
    }

    /**
     * Merges the seen avoidance state with the requested settings, the per-side
     * [key] and the active alarm codes into the current avoidance state.
     */
    fun live(
        seen: Avoidance?,
        askedType: String?,
        askedH: Boolean?,
        askedUp: Boolean?,
        askedDown: Boolean?,
        key: Map<String, Boolean>,
        alarmCodes: Collection<String>,
    ): Avoidance? {
        // Requested flags alone, with nothing seen and no type, still give null.
        if (seen == null && askedType == null) return null
        // A requested value wins over the seen one; with neither, it is false.
        val horizontal = askedH ?: seen?.horizontal ?: false
        val up = askedUp ?: seen?.up ?: false
        val down = askedDown ?: seen?.down ?: false
        val dead = alarmSides(alarmCodes)
        val working = LinkedHashMap<String, Boolean?>()
        for (side in ALL_SIDES) {
            val reported = seen?.working?.get(side)
            val keyed = key[side]
            // An alarmed side is always false. Otherwise both sources must agree, a missing one
            // defers to the other, and both missing leave null.
            working[side] = when {
                side in dead -> false
                reported == null -> keyed
                keyed == null -> reported
                else -> reported && keyed
            }
        }
        // Only a full set of requests can turn overall off. With seen overall true, askedH false
        // alone still gives true.
        val overall = if (askedH != null && askedUp != null && askedDown != null) {
            horizontal || up || down
        } else {
            seen?.overall == true || horizontal || up || down
        }
        return Avoidance(askedType ?: seen?.type, overall, horizontal, up, down, working)
    }

    /** Sides whose sensors are reported dead by the given alarm codes. */
    fun alarmSides(codes: Collection<String>): Set<String> =
        codes.flatMapTo(mutableSetOf()) { raw ->
            when (raw.trim().uppercase().removePrefix("0X")) {
                "1A420BC6", "1A420C06" -> SIDES
                else -> emptyList()
            }
        }

    /** Avoidance types offered for this model; M30/M30T/M300/M350 get no bypass. */
    fun avoidanceTypes(model: String?): List<String> {
        // Names must match exactly, so "M300_RTK" keeps BYPASS.
        val noBypass = model.orEmpty().uppercase() in setOf("M30", "M30T", "M300", "M350")
        return AVOID_LABELS.keys.filter { !(noBypass && it == "BYPASS") }
    }

    /**
     * BRAKE and any other type have no line.
     */
    fun avoidLine(type: String?): String? = when (type) {
        "BYPASS" -> "Avoid: Aircraft will automatically bypass obstacles or hover when in Normal mode"
        "CLOSE" -> "Off: Aircraft will not automatically bypass obstacles or brake. Alerts still received for detected obstacles. Fly with caution"
        else -> null
    }

    /** (type, label) pairs for the given types, in [AVOID_LABELS] order. */
    fun avoidanceChoices(types: List<String>): List<Pair<String, String>> =
        AVOID_LABELS.entries.filter { it.key in types }.map { it.key to it.value }

    /**
     * slice indexes the input list, and band marks members of a band.
     */
    data class Shape(val slice: Int, val metres: Double, val band: Boolean, val color: Int)
}
