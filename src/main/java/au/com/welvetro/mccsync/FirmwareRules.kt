package au.com.welvetro.mccsync

object FirmwareRules {
    const val CHECKING = "Checking firmware version..."
    const val UP_TO_DATE = "Firmware up to date"

    // Once this long has passed with nothing useful to show, ask again.
    const val CHECK_LIMIT_MS = 60_000L
    const val NL = "\n"

    // Turns the SDK's part name into a readable one.
    fun partName(p: String): String =
        when (p) {
            "AIRCRAFT" -> "aircraft"
            "REMOTE_CONTROLLER" -> "controller"
            else -> p.lowercase()
        }

    fun line(all: List<FirmwareInfo>, checkingFor: Long): String? = line(all)

    /**
     * One summary line for all parts: an available update wins, then a check in progress,
     * then up to date. Null when there is nothing to say yet.
     */
    fun line(all: List<FirmwareInfo>): String? {
        // An empty list gives null, which homeLine turns into CHECKING when a drone is present.
        if (all.isEmpty()) return null

        // An available update outranks everything else, even while another part is still checking.
        val available = all.filter { it.state == "UPGRADE_AVAILABLE" }
        if (available.isNotEmpty()) {
            // With both parts pending this reads "Firmware update available for the aircraft and
            // controller".
            return "Firmware update available for the " +
                available.joinToString(" and ") { partName(it.part) }
        }
        if (all.any { it.state == "CHECKING" }) return CHECKING
        // One up-to-date part is enough, even if other parts have an unrecognised state.
        if (all.any { it.state == "UP_TO_DATE" }) return UP_TO_DATE

        // No state we recognise yet.
        return null
    }

    /** Whether to ask again: the limit has passed and there is still nothing but "checking" to show. */
    fun askAgain(all: List<FirmwareInfo>, checkingFor: Long): Boolean =
        checkingFor > CHECK_LIMIT_MS &&
            (line(all) == null || line(all) == CHECKING)

    /** That there is a drone here at all: connected, or a remote controller type is known. */
    fun djiHere(st: AircraftState): Boolean =
        st.connected || st.rcType != null

    /** The one line the drone-status row gets, or null. */
    fun homeLine(helm: String?, fw: List<FirmwareInfo>, checkingFor: Long, djiHere: Boolean): String? =
        helm
            ?: if (!djiHere) {
                null
            } else {
                // A non-null helm line always wins; with no drone nothing is shown.
                line(fw)
                    // Nothing has come back yet.
                    ?: CHECKING
            }

    fun details(all: List<FirmwareInfo>): String {
        val rows =
            all.joinToString(NL) { f ->
                val part = partName(f.part).replaceFirstChar { c -> c.uppercase() }
                // Unrecognised states show only the current version, or "--" when it is unknown.
                when (f.state) {
                    "UPGRADE_AVAILABLE" ->
                        "$part: ${f.current ?: "--"} now, ${f.latest ?: "a newer version"} available"

                    "UP_TO_DATE" ->
                        "$part: ${f.current ?: "--"} (up to date)"

                    else ->
                        "$part: ${f.current ?: "--"}"
                }
            }
        // The advice is added after a blank line only when some part has an update.
        val advice = if (all.any { it.state == "UPGRADE_AVAILABLE" }) {
            "${NL}${NL}Update it in DJI Pilot 2. Helm can't install firmware."
        } else {
            ""
        }
        return rows + advice
    }
}
