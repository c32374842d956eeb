package au.com.welvetro.mccsync

/** Rules for stepping a camera setting's number within its range. */
object NumberRow {

    /** Whether [k] steps from [cur] still stay inside the setting's range. */
    fun can(s: CamSetting, cur: Double, k: Int): Boolean {
        val n = cur + k * s.step
        // The 1e-9 slack lets a step land exactly on a bound despite rounding. Three 0.1 steps
        // from 0 give 0.30000000000000004, which still passes a max of 0.3. A null min or max
        // leaves that side open.
        return (s.min == null || n >= s.min - 1e-9) && (s.max == null || n <= s.max + 1e-9)
    }

    /** The setting's range in words, or empty when it has none. */
    fun rangeWords(s: CamSetting): String =
        if (s.min != null && s.max != null)
            " (${ThermalSettings.num(s.min, s.step)} to ${ThermalSettings.num(s.max, s.step)}" +
                (if (s.unit.isNotEmpty()) " ${s.unit}" else "") + ")"
        else ""
}
