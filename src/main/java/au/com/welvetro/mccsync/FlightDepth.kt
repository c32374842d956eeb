package au.com.welvetro.mccsync

import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * A flight's recorded telemetry, events and batteries, ready to chart and read out.
 */
class FlightDepth(
    /** The time of each sample. */
    val t: DoubleArray,
    /** Every telemetry series by name, every one the same length as [t]. */
    val cols: Map<String, DoubleArray>,
    val modeNames: List<String>,
    val events: List<Event>,
    val batteries: List<Battery>,
) {

    val size: Int get() = t.size

    /** The time of the last sample. */
    val end: Double get() = if (t.isEmpty()) 0.0 else t[t.size - 1]

    fun v(name: String, i: Int): Double? {
        val a = cols[name] ?: return null
        // This gives null for a missing column, an index outside it, or a NaN sample.
        return a.getOrNull(i)?.takeIf { !it.isNaN() }
    }

    /** The index to draw for a moment in time, clamped to the recording. */
    fun at(sec: Double): Int {
        var best = 0
        for (i in t.indices) {
            // This assumes [t] is ascending. It keeps the last sample at or before sec and stops
            // at the first later one. A time before the first sample, or an empty recording, gives
            // 0.
            if (t[i] <= sec) best = i else break
        }
        return best
    }

    /** A span of time the aircraft spent in one flight mode. */
    data class Band(val from: Double, val to: Double, val mode: Int)

    fun bands(): List<Band> {
        val m = cols["mode"] ?: return emptyList()
        val out = mutableListOf<Band>()
        for (i in t.indices) {
            val v = m[i]
            if (v.isNaN()) continue
            // A band starts only when the mode changes. NaN samples are skipped, so a gap in the
            // mode column does not split a band.
            if (out.isEmpty() || out.last().mode != v.toInt()) {
                out.add(Band(t[i], end, v.toInt()))
            }
        }
        /**
         * Each band ends where the next one starts, and the last runs to [end]. For modes 3 at 0
         * s, 5 at 40 s and 3 at 90 s, the bands are 0–40, 40–90 and 90 to end.
         */
        return out.mapIndexed { idx, b -> if (idx + 1 < out.size) b.copy(to = out[idx + 1].from) else b }
    }

    /** One named series on a chart. */
    data class Line(val name: String, val colour: Int, val values: DoubleArray)

    /** One chart. */
    data class Chart(
        val id: String,
        val title: String,
        /** The unit on the axis. */
        val unit: String,
        val lines: List<Line>,
    ) {
        /** The range the data is drawn against, or null when there is nothing to draw. */
        fun range(): Pair<Double, Double>? {
            var lo = Double.POSITIVE_INFINITY
            var hi = Double.NEGATIVE_INFINITY
            for (l in lines) for (v in l.values) {
                if (!v.isNaN()) {
                    if (v < lo) lo = v
                    if (v > hi) hi = v
                }
            }
            if (lo > hi) return null
            // Flat data still gets a one-unit span so the axis has height. All values at 12 give
            // 12 to 13.
            if (hi - lo < 1e-6) return lo to (lo + 1)
            // Pull the axis down to zero when the data only dips slightly below it.
            if (lo < 0 && -lo < (hi - lo) * 0.05) lo = 0.0
            val span = hi - lo
            // Wide spans are widened outward to whole numbers. For example, 2.3 to 97.6 becomes 2
            // to 98.
            if (span >= 5) {
                lo = Math.floor(lo)
                hi = Math.ceil(hi)
            }
            return lo to hi
        }

        fun label(v: Double): String {
            val whole = lines.all { l -> l.values.all { it.isNaN() || it == Math.rint(it) } }
            val r = range()
            // Two decimals are shown only when some value has a fraction and the range is narrower
            // than 10. Whole-number series always show none.
            val digits = if (!whole && r != null && r.second - r.first < 10) 2 else 0
            val n = String.format(Locale.ROOT, "%.${digits}f", v)
            return if (unit.isEmpty()) n else "$n $unit"
        }
    }

    data class Event(val t: Double, val warn: Boolean, val text: String)

    data class Battery(
        val sn: String,
        val startPct: Int?,
        val endPct: Int?,
        val startV: Double?,
        val endV: Double?,
        val minCellV: Double?,
        val maxTempC: Double?,
        val capacityMah: Double?,
        val cells: Int?,
        val cycles: Int?,
    )

    /** The charts that have data to draw, in the same units the readouts use. */
    fun charts(): List<Chart> {
        /**
         * Columns hold metres and metres per second, so they are scaled into the pilot's units.
         * For example, 10 m/s shown in km/h becomes 36.
         */
        val hf = factor(heightU())
        val df = factor(distU())
        val sf = factor(spdU())
        val fahrenheit = tempU() == "°F"
        return listOfNotNull(
            chart("h", "Height", heightU(),
                Triple("Above take-off", BLUE, scaled("h", hf)),
                Triple("Altitude", PURPLE, scaled("alt", hf))),
            chart("s", "Speed", spdU(),
                Triple("Horizontal", GREEN, scaled("hs", sf)),
                Triple("Vertical", ORANGE, scaled("vs", sf))),
            chart("home", "Distance from home", distU(),
                Triple("Distance", CYAN, scaled("home", df))),
            chart("p", "Battery", "%",
                Triple("Battery", GREEN, scaled("pct"))),
            chart("c", "Cell voltage", "V",
                Triple("Highest cell", BLUE, scaled("cmax")),
                Triple("Lowest cell", RED, scaled("cmin"))),
            chart("temp", "Battery temperature", tempU(),
                Triple("Temperature", RED, temperatures(fahrenheit, "temp"))),
            chart("sig", "Signal", "%",
                Triple("Controller to aircraft", BLUE, scaled("up")),
                Triple("Aircraft to controller", PURPLE, scaled("dn"))),
            chart("sat", "GPS satellites", "",
                Triple("Satellites", LIME, scaled("sat"))),
        )
    }

    private fun scaled(name: String, by: Double = 1.0): DoubleArray? =
        cols[name]?.let { a ->
            DoubleArray(a.size) { a[it] * by }
        }

    /** The temperature column, converted from Celsius when the pilot reads Fahrenheit. */
    private fun temperatures(fahrenheit: Boolean, name: String): DoubleArray? =
        cols[name]?.let { a ->
            DoubleArray(a.size) { if (fahrenheit) a[it] * 9 / 5 + 32 else a[it] }
        }

    private fun chart(id: String, title: String, unit: String, vararg lines: Triple<String, Int, DoubleArray?>): Chart? {
        val kept = lines.mapNotNull { (name, colour, values) ->
            values?.takeIf { a -> a.any { !it.isNaN() } }?.let { Line(name, colour, it) }
        }
        // A chart needs at least two samples. It keeps only lines that have at least one non-NaN
        // value.
        if (kept.isEmpty() || size < 2) return null
        return Chart(id, title, unit, kept)
    }

    /** The reading for chart [id] at sample [i], in the units the app shows. */
    fun reading(id: String, i: Int): String = when (id) {
        "h" -> v("h", i)?.let { FlightHud.height(it) } ?: ""
        "s" -> v("hs", i)?.let { FlightHud.speed(it) } ?: ""
        "home" -> v("home", i)?.let { FlightHud.distance(it) } ?: ""
        "p" -> v("pct", i)?.let { "${it.toInt()}%" } ?: ""
        "c" -> v("cmin", i)?.let { lo ->
            val hi = v("cmax", i)
            "${String.format(Locale.ROOT, "%.3f", lo)}" +
                (hi?.let { " to ${String.format(Locale.ROOT, "%.3f", it)}" } ?: "") + " V"
        } ?: ""
        "temp" -> v("temp", i)?.let { FlightHud.temperature(it) } ?: ""
        "sig" -> v("up", i)?.let {
            "${it.toInt()}% / ${v("dn", i)?.let { d -> "${d.toInt()}%" } ?: "-"}"
        } ?: ""
        "sat" -> v("sat", i)?.let { it.toInt().toString() } ?: ""
        else -> ""
    }

    /**
     * Where the aircraft was at this sample, as one expression to run in the page that moves the
     * cockpit's aircraft marker, or null when there is no position.
     */
    fun atJs(i: Int): String? {
        val lat = v("lat", i) ?: return null
        val lng = v("lng", i) ?: return null
        // A position at 0,0 counts as no fix. The track filter in [of] drops such points by the
        // same rule.
        if (abs(lat) < 1e-6 && abs(lng) < 1e-6) return null
        val hdg = v("yaw", i)?.toString() ?: "null"
        val h = v("h", i)?.toString() ?: "null"
        // The script returns false when the cockpit object or its set function is not on the page,
        // so the caller can tell the marker did not move.
        return "(function(){var C=window.odCockpit;" +
            "if(!C||typeof C.set!=='function')return false;" +
            "C.set({aircraft:{lat:$lat,lng:$lng,heading:$hdg,airborne:true,height_m:$h}});" +
            "return true;})()"
    }

    companion object {
        // Fixed series colours.
        const val BLUE = 0xFF2563EB.toInt()
        const val GREEN = 0xFF16A34A.toInt()
        const val ORANGE = 0xFFD97706.toInt()
        const val PURPLE = 0xFF9333EA.toInt()
        const val RED = 0xFFDC2626.toInt()
        const val CYAN = 0xFF0891B2.toInt()
        const val LIME = 0xFF65A30D.toInt()

        /** A colour per flight mode, so the band under a line chart is a different colour for each. */
        val MODE_COLOURS = intArrayOf(
            BLUE, GREEN, ORANGE, PURPLE, RED, CYAN, LIME,
            0xFFDB2777.toInt(), 0xFF4B5563.toInt(), 0xFFCA8A04.toInt(),
        )

        // The unit the pilot's own settings put on a reading, read out of the value the app formats.
        fun lead(s: String): String =
            Regex("""[0-9][0-9.,]*\s*(km/h|mph|kt|km|mi|ft|m|°F|°C)""").find(s)?.groupValues?.get(1).orEmpty()

        /**
         * The unit is read by formatting a sample value through FlightHud and taking the unit
         * after the number. When nothing matches, the metric unit is used.
         */
        fun heightU(): String = lead(FlightHud.height(10.0)).ifBlank { "m" }
        fun distU(): String = lead(FlightHud.distance(100.0)).ifBlank { "m" }
        fun spdU(): String = lead(FlightHud.speed(10.0)).ifBlank { "km/h" }
        fun tempU(): String = lead(FlightHud.temperature(20.0)).ifBlank { "°C" }

        /** The factor that turns metres, or metres per second, into [unit]. */
        fun factor(unit: String): Double = when (unit) {
            "ft" -> 3.280839895
            "km" -> 0.001
            "mi" -> 0.0006213711922373339
            "km/h" -> 3.6
            "mph" -> 2.236936
            "kt" -> 1.943844
            else -> 1.0
        }

        /** Splits a camel-case mode name into words. */
        fun words(mode: String?): String {
            // The first pass splits a lower-case letter from the following capital, so "GpsAtti"
            // becomes "Gps Atti". The second splits a run of capitals from a capitalised word, so
            // "RTKMode" becomes "RTK Mode".
            val spaced = (mode ?: "")
                .replace(Regex("([a-z])([A-Z])"), "$1 $2")
                .replace(Regex("([A-Z]+)([A-Z][a-z])"), "$1 $2")
            // A null or blank name reads "Unknown".
            return spaced.ifBlank { "Unknown" }
        }

        /**
         * An index out of range or a JSON null gives NaN, so missing cells show as gaps instead of
         * zeros.
         */
        private fun JSONArray.num(i: Int): Double =
            if (i >= 0 && i < length() && !isNull(i)) optDouble(i) else Double.NaN

        private fun JSONObject.double(key: String): Double? {
            if (!has(key) || isNull(key)) return null
            val v = optDouble(key)
            // A non-finite number is treated the same as a missing key.
            return if (v.isFinite()) v else null
        }

        /**
         * Conversion truncates toward zero, so 87.9 becomes 87.
         */
        private fun JSONObject.int(key: String): Int? = double(key)?.toInt()

        /**
         * Build the record from the server's series, or from the track when there is no series,
         * or null when there is nothing to show.
         */
        fun of(server: JSONObject?, log: JSONObject?): FlightDepth? {
            // The server record is preferred over the log. Whichever is used also supplies the
            // fallback battery fields below.
            val root = server ?: log ?: return null

            // The x axis is the series' "t" field, or the sample order when it has none.
            var ordered = DoubleArray(0)
            val cols = HashMap<String, DoubleArray>()
            var modes = emptyList<String>()

            val series = server?.optJSONObject("series")
            val fields = series?.optJSONArray("fields")
            val rows = series?.optJSONArray("rows")
            // The series is used only when it has both fields and at least one row. Otherwise the
            // track supplies the data.
            if (fields != null && rows != null && rows.length() > 0) {
                val n = rows.length()
                for (f in 0 until fields.length()) {
                    val name = fields.optString(f)
                    // A row that is not an array gives NaN in every column.
                    val col = DoubleArray(n) { i -> rows.optJSONArray(i)?.num(f) ?: Double.NaN }
                    // The "t" field becomes the time axis instead of a column. If it appears more
                    // than once, the last one wins.
                    if (name == "t") ordered = col else cols[name] = col
                }
                // Without "t", samples are numbered 0, 1, 2 and so on.
                if (ordered.isEmpty()) ordered = DoubleArray(n) { it.toDouble() }
                modes = series?.optJSONArray("modes")?.let { ma -> (0 until ma.length()).map { ma.optString(it) } } ?: emptyList()
            } else {
                // Without a series only position, height and time come from the track, skipping
                // points with no usable position.
                val track = (server?.optJSONArray("track")?.takeIf { it.length() > 0 } ?: (log?.optJSONArray("track")))
                    ?: JSONArray()
                val points = (0 until track.length()).mapNotNull { track.optJSONArray(it) }
                    .filter {
                        val lat = it.optDouble(0)
                        val lng = it.optDouble(1)
                        lat.isFinite() && lng.isFinite() && !(abs(lat) < 1e-6 && abs(lng) < 1e-6)
                    }
                ordered = DoubleArray(points.size) { i ->
                    val t = points[i].num(3)
                    // A point with no time takes its position in the filtered list as its time.
                    if (t.isNaN()) i.toDouble() else t
                }
                cols["lat"] = DoubleArray(points.size) { points[it].num(0) }
                cols["lng"] = DoubleArray(points.size) { points[it].num(1) }
                cols["h"] = DoubleArray(points.size) { points[it].num(2) }
            }

            val events = server?.optJSONArray("events")?.let { ea ->
                (0 until ea.length()).mapNotNull {
                    val e = ea.optJSONArray(it) ?: return@mapNotNull null
                    // An event without a time is placed at 0 s. Events with blank text are dropped
                    // below.
                    Event(e.optDouble(0, 0.0), e.optString(1) == "warn", e.optString(2))
                }.filter { it.text.isNotBlank() }
            } ?: emptyList()

            val batteries = ArrayList<Battery>()
            server?.optJSONArray("batteries")?.let { ba ->
                for (i in 0 until ba.length()) {
                    val b = ba.optJSONObject(i) ?: continue
                    batteries.add(Battery(
                        b.optString("sn"), b.int("start_pct"), b.int("end_pct"),
                        b.double("start_v"), b.double("end_v"), b.double("min_cell_v"),
                        b.double("max_temp_c"), b.double("full_capacity_mah"),
                        b.int("cells"), b.int("cycles"),
                    ))
                }
            }
            // The single-battery fallback applies only when the batteries array yielded nothing.
            // Percentages come from the battery object first, then from the root's bat_start and
            // bat_end.
            if (batteries.isEmpty()) root.optJSONObject("battery")?.let { b ->
                val sn = root.optString("battery_sn").ifBlank { b.optString("sn") }
                val startPct = b.int("start_pct") ?: root.int("bat_start")
                val endPct = b.int("end_pct") ?: root.int("bat_end")
                // A battery is added only when it has a start or end percentage, or a take-off
                // voltage.
                if (startPct != null || endPct != null || b.double("start_v") != null) batteries.add(Battery(
                    sn, startPct, endPct,
                    b.double("start_v"), b.double("end_v"),
                    b.double("min_cell_v"), b.double("max_temp_c"),
                    b.double("full_capacity_mah"), b.int("cells"), b.int("cycles"),
                ))
            }

            // Returns null only when there are no samples, events or batteries.
            if (ordered.isEmpty() && events.isEmpty() && batteries.isEmpty()) return null
            return FlightDepth(ordered, cols, modes, events, batteries)
        }

        private fun mah(b: Battery): String? = b.capacityMah?.let { "${String.format(Locale.ROOT, "%.0f", it)} mAh" }

        private fun volts(v: Double?): String? = v?.let { "${String.format(Locale.ROOT, "%.2f", it)} V" }

        /** The battery's readings as labelled rows, leaving out those with no value. */
        fun batteryRows(b: Battery): List<Pair<String, String>> = listOfNotNull(
            b.startPct?.let { "Take-off" to "$it%" },
            b.endPct?.let { "Landing" to "$it%" },
            if (b.startPct != null && b.endPct != null) "Used" to "${b.startPct - b.endPct}%" else null,
            volts(b.startV)?.let { "Volts at take-off" to it },
            volts(b.endV)?.let { "Volts at landing" to it },
            b.minCellV?.let { "Lowest cell" to "${String.format(Locale.ROOT, "%.3f", it)} V" },
            b.maxTempC?.let { "Highest temperature" to "${Math.round(it)} °C" },
            mah(b)?.let { "Capacity" to it },
            b.cells?.let { "Cells" to "$it" },
            b.cycles?.let { "Cycles" to "$it" },
        )
    }
}
