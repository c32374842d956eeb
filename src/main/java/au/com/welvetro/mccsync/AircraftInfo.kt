package au.com.welvetro.mccsync

/**
 * The model and firmware of the last connected aircraft, noted as states come in.
 */
object AircraftInfo {
    @Volatile var model: String = ""
    @Volatile var firmware: String = ""

    fun note(st: AircraftState) {
        // Only a connected state with a model updates; a null firmware keeps the earlier value.
        if (st.connected && st.model.isNotBlank()) {
            model = st.model
            st.firmware?.let { firmware = it }
        }
    }

    /**
     * 'model;firmware', keeping only letters, digits and "._-;", at most 80 characters.
     * Null while no model is known.
     */
    fun header(): String? {
        if (model.isBlank()) return null
        // E.g. "M3E;07.01 beta" becomes "M3E;07.01beta"; the semicolon stays as separator.
        val norm = "$model;$firmware".filter { it.isLetterOrDigit() || it in "._-;" }.take(80)
        return norm
    }
}
