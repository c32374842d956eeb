/*
 * Converts metre-based heights, m/s speeds and metre distances to the display unit chosen by a
 * kind string, formats them with one decimal, and turns stepped or typed values back into metres.
 * Each function's kind defaults to the current InstrumentUnits setting. The step functions start
 * from the rounded value the user sees, add the step in display units, clamp the result to the
 * allowed range, convert it back to metres, and return null when nothing would change.
 */
package au.com.welvetro.mccsync

import java.util.Locale

// Formats and steps heights, speeds and distances in the user's display units.

object ChecklistUnits {
    private const val FT = 0.3048
    /**
     * Locale.ROOT keeps a dot as the decimal separator, and a trailing ".0" is dropped, so 12.0
     * gives "12" and 12.34 gives "12.3".
     */
    fun tenth(x: Double) = "%.1f".format(Locale.ROOT, x).let { if (it.endsWith(".0")) it.dropLast(2) else it }
    fun heightPer(kind: String = InstrumentUnits.kind("height")) =
        if (Units.heightIsMetres(kind)) 1.0 else 3.280839895013123
    fun heightUnit(kind: String = InstrumentUnits.kind("height")) = if (Units.heightIsMetres(kind)) "m" else "ft"
    fun height(m: Double, kind: String = InstrumentUnits.kind("height")) = "${tenth(m * heightPer(kind))} ${heightUnit(kind)}"
    fun safeText(m: Double, kind: String = InstrumentUnits.kind("height")) = tenth(m * heightPer(kind))
    fun safeLimits(rangeM: IntRange, kind: String = InstrumentUnits.kind("height")): Pair<Double, Double> { val per = heightPer(kind); return rangeM.first * per to rangeM.last * per }
    fun safeRange(rangeM: IntRange, kind: String = InstrumentUnits.kind("height")): String { val (lo, hi) = safeLimits(rangeM, kind); return "(${tenth(lo)}~${tenth(hi)}${heightUnit(kind)})" }
    fun safeStep(m: Double, by: Int, rangeM: IntRange, kind: String = InstrumentUnits.kind("height")): Double? {
        // The step starts from the displayed tenth, not the raw value: 10 m in feet is shown as
        // 32.8, and +1 gives 33.8 ft, which is about 10.302 m.
        val per = heightPer(kind); val cur = tenth(m * per).toDouble(); val (lo, hi) = safeLimits(rangeM, kind)
        val nm = (cur + by).coerceIn(lo, hi) / per
        // Null means the clamped result equals the current value, such as when a step is pushed
        // past a limit.
        return if (kotlin.math.abs(nm - m) > 1e-6) nm else null
    }
    fun speedUnit(kind: String = InstrumentUnits.kind("speed")): Pair<Double, String> = Units.speedOne(kind)
    /**
     * The range is 1 to 15 m/s, the same bounds that speedToMps clamps to.
     */
    fun speedRange(kind: String = InstrumentUnits.kind("speed")): String { val (per, unit) = speedUnit(kind); return "(${tenth(1.0 * per)}~${tenth(per * 15.0)}$unit)" }
    fun speedText(mps: Double, kind: String = InstrumentUnits.kind("speed")) = tenth(mps * speedUnit(kind).first)
    fun speedToMps(v: Double, kind: String = InstrumentUnits.kind("speed")): Double { val (per, _) = speedUnit(kind); return (v / per).coerceIn(1.0, 15.0) }
    fun limitText(m: Int?, kind: String = InstrumentUnits.kind("height")) = m?.let { tenth(it * heightPer(kind)) } ?: "--"
    fun limitStep(nowM: Int?, rangeM: IntRange?, by: Int, kind: String = InstrumentUnits.kind("height")): Int? {
        if (nowM == null) return null; val per = heightPer(kind); val cur = tenth(nowM * per).toDouble()
        // Rounding is to whole metres, so a step under half a metre that rounds back to nowM
        // moves one metre instead. For example, +1 ft from 30 m gives 30.297 m, which becomes 31.
        val r0 = Math.round((cur + by) / per).toInt(); val r = if (r0 == nowM && by != 0) nowM + Integer.signum(by) else r0
        val nm = if (rangeM != null) r.coerceIn(rangeM.first, rangeM.last) else r
        // Null when the result is not positive or is unchanged after clamping.
        return if (nm > 0 && nm != nowM) nm else null
    }
    fun distUnit(kind: String = InstrumentUnits.kind("distance")) = when {
        // The imperial check runs first, so "nm" selects nautical miles only when distanceImperial
        // rejects it.
        Units.distanceImperial(kind) -> 3.280839895013123 to "ft"
        kind == "nm" -> 0.0005399568034557236 to "NM"
        else -> 1.0 to "m"
    }
    fun distText(m: Int?, kind: String = InstrumentUnits.kind("distance")) = m?.let { tenth(it * distUnit(kind).first) } ?: "--"
    fun distLimits(rangeM: IntRange, kind: String = InstrumentUnits.kind("distance")): Pair<Double, Double> { val per = distUnit(kind).first; return rangeM.first * per to rangeM.last * per }
    fun distRange(rangeM: IntRange, kind: String = InstrumentUnits.kind("distance")): String { val (lo, hi) = distLimits(rangeM, kind); return "(${tenth(lo)}~${tenth(hi)}${distUnit(kind).second})" }
    // Parses a distance typed in the display unit back to whole metres. Null = not a number, not positive or outside the range.
    fun distTyped(typed: String, rangeM: IntRange?, kind: String = InstrumentUnits.kind("distance")): Int? {
        val v = typed.trim().toDoubleOrNull() ?: return null
        // Example: "0.5" in NM gives 0.5 / 0.00053996, which rounds to 926 m.
        val m = Math.round(v / distUnit(kind).first).toInt()
        return m.takeIf { it > 0 && (rangeM == null || it in rangeM) }
    }
    fun distEntry(typed: String, nowM: Int?, rangeM: IntRange?, kind: String = InstrumentUnits.kind("distance")): Int? =
        if (nowM != null && typed.trim() == distText(nowM, kind)) nowM else distTyped(typed, rangeM, kind)
    fun distStep(nowM: Int?, rangeM: IntRange?, dir: Int, kind: String = InstrumentUnits.kind("distance")): Int? {
        if (nowM == null) return null
        val (per, unit) = distUnit(kind); val cur = tenth(nowM * per).toDouble()
        // Each step is 0.1 NM, or 10 feet or metres: 100 m in feet shows 328.1, and +10 gives
        // 338.1 ft, which rounds to 103 m.
        val r = Math.round((cur + (if (unit == "NM") 0.1 else 10.0) * dir) / per).toInt(); val nm = if (rangeM != null) r.coerceIn(rangeM.first, rangeM.last) else r
        return if (nm > 0 && nm != nowM) nm else null
    }
    /**
     * Unlike tenth, this keeps the trailing ".0".
     */
    fun alertNum(m: Double, kind: String = InstrumentUnits.kind("height")) = "%.1f".format(Locale.ROOT, m * heightPer(kind))
}
