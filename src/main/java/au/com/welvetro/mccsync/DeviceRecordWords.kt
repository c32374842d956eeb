package au.com.welvetro.mccsync

import java.util.Locale

object DeviceRecordWords {
    /**
     * The record as (label, value) pairs in display order; absent or negative values are left
     * out. Distance follows [imperial] (miles or kilometres); cycles, flights, and time are
     * unit-free.
     */
    fun rows(r: DeviceRecord, imperial: Boolean): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        // The first match wins. Unsupported outranks protected. With both flags null there is no
        // Care row.
        when {
            // Explicit "not supported on this aircraft" outranks the generic not-protected line.
            r.careSupported == false -> out += "DJI Care" to "Not supported on this aircraft"
            r.careProtected == true -> out += "DJI Care" to "Protected"
            r.careProtected == false -> out += "DJI Care" to "Not protected"
        }
        r.batteryCycles?.let { out += "Cycle count" to "$it" }
        r.flightSeconds?.takeIf { it >= 0 }?.let {
            // Truncates to whole minutes. For example 5430 s gives 90 min, shown as "1 h 30 min".
            // Under 60 s shows "0 min".
            val m = (it / 60).toLong()
            out += "Flight duration" to (if (m >= 60) "${m / 60} h ${m % 60} min" else "$m min")
        }
        // "1 flight" is singular. Every other count, 0 included, uses "flights".
        r.flights?.let { out += "Flight history" to if (it == 1) "1 flight" else "$it flights" }
        r.distanceM?.takeIf { it >= 0 }?.let {
            out += "Flight mileage" to
                (if (imperial) "%.1f mi".format(Locale.ROOT, it / 1609.344) else "%.1f km".format(Locale.ROOT, it / 1000.0))
        }
        return out
    }
}
