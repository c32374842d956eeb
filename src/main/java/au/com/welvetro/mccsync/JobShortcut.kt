package au.com.welvetro.mccsync

/**
 * Pure decisions for the Home screen's job button: its label, how the
 * label is fitted, and when the button is shown.
 */
object JobShortcut {

    /** The single button line: job name + site, e.g. "Job: JOB-00012345,
     *  Library". null when no job is picked. Both parts are trimmed and a
     *  blank part is left out, so there is no dangling comma; if both are
     *  blank the line is null. */
    fun homeLine(name: String?, site: String?): String? {
        // A null name yields null even when a site is given.
        if (name == null) return null
        // A null site counts as blank, so (" JOB-7 ", null) gives "Job: JOB-7"; a whitespace-only
        // name is dropped too.
        val parts = listOf(name.trim(), (site ?: "").trim()).filter { !it.isBlank() }
        return if (parts.isEmpty()) null else "Job: " + parts.joinToString(", ")
    }

    /** The button's visible text: the job line once one is picked, "Job"
     *  until then. */
    fun homeButton(name: String?, site: String?): String = homeLine(name, site) ?: "Job"

    /** "end" when animations are off (animator scale of zero or less),
     *  otherwise "marquee". */
    fun homeButtonFit(animatorScale: Float): String = if (animatorScale <= 0f) "end" else "marquee"

    /** Airborne latch: set while flying or with motors on. It only clears
     *  once telemetry is [connected] and neither signal is set; without a
     *  link the previous state is kept. */
    fun airborne(
        was: Boolean, connected: Boolean,
        flying: Boolean, motorsOn: Boolean,
    ): Boolean {
        // Flight signals are checked before the link, so a connected drone that is flying still
        // latches true rather than clearing.
        if (flying || motorsOn) return true
        if (connected) return false
        return was // no telemetry: hold the line, whatever it was
    }

    /** The Job button is shown only while a job is picked and the drone is
     *  neither latched airborne, flying, nor running its motors. */
    fun buttonShown(
        jobPicked: Boolean,
        airborne: Boolean,
        flying: Boolean,
        motorsOn: Boolean,
    ): Boolean = jobPicked && !airborne && !flying && !motorsOn
}
