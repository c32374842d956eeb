package au.com.welvetro.mccsync

import java.util.Locale
import kotlin.math.floor

/**
 * Pure rules for the Image Transmission Settings chart — no Android
 * graphics.
 *
 * Entry `i` of the detected list is the level at `start + 2*i + 1` MHz.
 * The shaded window is anchored on the Work Frequency (the `point` the
 * drone echoes back) and spans half the bandwidth either side of it.
 */
object HdChartRules {

    /**
     * Band edges are in MHz. `start + 2*count` is the far edge, so 2.4G spans 2400–2482 and 5.8G
     * spans 5725–5849.
     */
    data class Band(val start: Double, val count: Int, val points: IntRange)
    /** One tab per band. `start` is the band edge (chart anchor), `count`
     *  the number of list entries, `points` the legal Work Frequency
     *  points. */
    val BANDS = linkedMapOf(
        "BAND_2_DOT_4G" to Band(2400.0, 41, 2400..2483),
        "BAND_5_DOT_8G" to Band(5725.0, 62, 5725..5850),
    )

    /** The chart's floor/ceiling in dBm. */
    const val LO = -110.0
    const val HI = -60.0

    /** Legend colours. */
    val LEGEND = intArrayOf(0xFF9EDC41.toInt(), 0xFFC49943.toInt(), 0xFFF54943.toInt())

    /** Band tab for a reply: the band holding the echoed point, else the
     *  reported band when known, else 5.8G. */
    fun band(c: HdChart?): String {
        val f = c?.point
        // The echoed point wins over the reported band. A reported band is used only if it is a
        // key of BANDS, so an unknown band string falls through to 5.8G.
        return BANDS.entries.firstOrNull { f != null && f in it.value.points }?.key
            ?: c?.band?.takeIf { it in BANDS } ?: "BAND_5_DOT_8G"
    }

    /** The visible chart line: endpoints at the band edges, held 10 dB
     *  above the first and last entry, and the interior at
     *  `start + 2*i + 1` MHz per entry. Unknown band or nothing in
     *  [HdChart.ranges] → empty. */
    fun line(c: HdChart, band: String): List<Pair<Double, Double>> {
        val b = BANDS[band] ?: return emptyList()
        val r = c.ranges.map { it.rssiDbm.toDouble() }
        if (r.isEmpty()) return emptyList()
        // Room for the capped entries plus the two edge endpoints.
        val pts = ArrayList<Pair<Double, Double>>(minOf(r.size, b.count) + 2)
        pts += b.start to (r[0] + 10)
        // Entries past the band's count are dropped. For 2.4G, entry 0 sits at 2401 and entry 40
        // at 2481.
        for (i in 0 until minOf(r.size, b.count)) pts += (b.start + 2.0 * i + 1) to r[i]
        // The list is non-empty here, so the last kept index is at least 0.
        pts += (b.start + 2.0 * b.count) to (r[minOf(r.size, b.count) - 1] + 10)
        return pts
    }

    /** The x-range the chart draws: the band span, cropped to the point
     *  range. Unless the point range starts at 2400 or 5470, it is first
     *  widened by half the bandwidth on both sides. No point range or
     *  unknown bandwidth → whole band. */
    fun shown(c: HdChart?, band: String): Pair<Double, Double> {
        // This throws for a band not in BANDS, unlike line() and window(), which return empty or
        // null.
        val b = span(band)
        val r = c?.pointRange ?: return b
        val bw = half(c.bandwidth) ?: return b
        // Example: 5.8G, points 5730..5840, 20MHz (half 10) gives 5725..5849 after cropping. 2.4G
        // points 2400..2483 are not widened and crop to 2400..2482.
        val pull = if (r.first == 2400 || r.first == 5470) 0 else 1
        val lo = maxOf(b.first, (r.first - if (pull == 1) bw else 0).toDouble())
        val hi = minOf(b.second, (r.last + if (pull == 1) bw else 0).toDouble())
        return lo to hi
    }

    /** Half the bandwidth in MHz for a raw `BANDWIDTH_*` string; null
     *  when unknown. */
    fun half(n: String?): Int? = when (n) {
        "BANDWIDTH_10MHZ" -> 5
        "BANDWIDTH_20MHZ" -> 10
        "BANDWIDTH_40MHZ" -> 20
        else -> null
    }

    /** Bandwidth in MHz for a raw `BANDWIDTH_*` string; null when unknown. */
    fun bandwidthMHz(n: String?): Int? = half(n)?.let { it * 2 }

    /** Occupied band [lo, hi] for the Work Frequency: the point ± half
     *  the bandwidth. Null when either is unknown or the point lies
     *  outside the band. */
    fun window(c: HdChart, band: String): Pair<Double, Double>? {
        val f = c.point ?: return null
        val bw = half(c.bandwidth) ?: return null
        // Example: point 5800 at 20MHz gives 5790..5810. A point outside the band's legal points
        // gives null.
        return if (BANDS[band]?.points?.contains(f) == true) (f - bw).toDouble() to (f + bw).toDouble() else null
    }

    /** Start/end edge labels from the occupied band: each edge nudged
     *  +0.5 MHz and shown to 0.1 MHz. */
    fun edgeLabels(w: Pair<Double, Double>): Pair<String, String> =
        mhz(w.first + 0.5) to mhz(w.second + 0.5)

    /** The channel's signal level (dBm): the entry rssi summed across the
     *  occupied band and divided by half the bandwidth, plus the echoed
     *  offsets. No window, unknown bandwidth or nothing detected → null. */
    fun level(c: HdChart, band: String): Double? {
        val w = window(c, band) ?: return null
        val bw = half(c.bandwidth) ?: return null
        val r = c.ranges
        if (r.isEmpty()) return null
        // First entry index: MHz from the band start, halved and truncated, never below 0.
        // Example: 5790 against 5725 gives 32.
        val s = (((w.first - span(band).first) / 2).toInt()).let {
            maxOf(0, it)
        }
        // The divisor below stays `bw` even when r.size cuts the run short. If s is past the list,
        // the sum is 0.
        val e = minOf(s + bw, r.size)
        var lvl = (s until e).sumOf { r[it].rssiDbm.toDouble() } / bw
        // Offsets are signed bytes; index 2 only counts when positive.
        c.offsets?.let { o ->
            val gain = maxOf(0, o.getOrNull(2)?.toByte()?.toInt() ?: 0)
            // toByte keeps the low 8 bits, so a stored 250 adds -6.
            lvl += gain + (o.getOrNull(1)?.toByte()?.toInt() ?: 0) + (o.getOrNull(3)?.toByte()?.toInt() ?: 0)
        }
        return lvl
    }

    /** The 1 km / 4 km reference levels (dBm): offset 0 as a signed byte,
     *  else [ONE_KM_DEFAULT]; the 4 km level sits [FOUR_KM_BELOW] below. */
    const val ONE_KM_DEFAULT = -91
    const val FOUR_KM_BELOW = 12
    fun distances(c: HdChart?): Pair<Int, Int> {
        // The 4 km level is always 12 below this, e.g. -91 and -103.
        val profile = c?.offsets?.getOrNull(0)?.toByte()?.toInt() ?: ONE_KM_DEFAULT
        return profile to (profile - FOUR_KM_BELOW)
    }

    /** A level's strength colour, blended from [LINE_LOW] to [LINE_HIGH].
     *  Clamped to the chart floor/ceiling: a level above `HI` is still
     *  coloured as the top. */
    fun colour(db: Double): Int {
        // Example: -85 dBm gives t = 0.5. Anything at or above -60 gives 1.
        val t = ((db - LO) / (HI - LO)).coerceIn(0.0, 1.0)
        return 0xFF shl 24 or
            (colourCh(t, LINE_LOW, LINE_HIGH, 16) shl 16) or
            (colourCh(t, LINE_LOW, LINE_HIGH, 8) shl 8) or
            colourCh(t, LINE_LOW, LINE_HIGH, 0)
    }
    private fun colourCh(t: Double, from: Int, to: Int, shift: Int): Int {
        val a = (from shr shift) and 0xFF
        val b = (to shr shift) and 0xFF
        // Truncates, not rounds. Red channel 0x95 to 0xF8 at t = 0.5 gives 198.
        return (a + (b - a) * t).toInt()
    }

    /** Work Frequency picked at a chart position: the floor of
     *  [centreMHz], clamped to [range] when given. */
    fun picked(centreMHz: Double, range: IntRange?): Int {
        // Floors rather than rounds, so 5800.9 picks 5800. coerceIn throws if the range is empty.
        val f = floor(centreMHz).toInt()
        return if (range != null) f.coerceIn(range.first, range.last) else f
    }

    fun span(b: String): Pair<Double, Double> =
        BANDS.getValue(b).let { it.start to (it.start + 2.0 * it.count) }

    /** MHz label: one decimal, locale-independent, negative-safe. */
    fun mhz(f: Double): String = "%.1f".format(Locale.ROOT, f)

    /** dBm label to one decimal, locale-independent. */
    fun dbm(v: Double): String = "%.1fdBm".format(Locale.ROOT, v)

    /** Link quality as a word: the echoed stars when present, else the
     *  worse of the down/up qualities. */
    fun signalWord(c: HdChart?): String? {
        val q = c?.linkQ
        // Stars above 5 return null without trying the down/up fallback. Zero or negative stars
        // fall through.
        if (q != null && q > 0) return when (q) {
            5, 4 -> "Strong"
            3 -> "Medium"
            2, 1 -> "Weak"
            else -> null
        }
        // No echoed stars: fall back to the down/up qualities.
        val d = c?.downQ ?: return null
        val u = c.upQ ?: return null
        // The weaker direction decides.
        val rssi = minOf(d, u)
        return when {
            rssi > 60 -> "Strong"
            rssi >= 40 -> "Medium"
            else -> "Weak"
        }
    }

    const val CUSTOM_TIP = "*Select Custom mode with caution, as you will be required to choose a transmission channel yourself. Choosing a channel with strong interference may lower image transmission quality."

    // --- Plot pixel colours. ---
    const val PLOT_BG = 0xFF0D0C0B.toInt()      // plot background
    const val SHADE = 0xFF3D3C3C.toInt()        // occupied-band fill
    const val LINE_HIGH = 0xFFF84242.toInt()    // line, strong
    const val LINE_LOW = 0xFF95E33F.toInt()     // line, weak
    const val DIST_LINE = 0xFF201F1F.toInt()    // 1 km / 4 km lines
}
