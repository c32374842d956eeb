package au.com.welvetro.mccsync

/**
 * Validation rules and messages for the device name: it must not be empty and must not
 * contain emoji. There is no length rule.
 */
object DeviceNameRules {
    const val TITLE = "Device Name"
    const val EMPTY = "Input DJI Device Name"
    const val ILLEGAL = "The name can't contain emoji."
    const val FAILED = "Failed to Save"
    const val SAVED = "Saving successful."

    /** Null = the name passes; otherwise the message to show. */
    fun problem(n: String): String? {
        // Only the empty string is rejected, so a name made only of spaces passes.
        if (n.isEmpty()) return EMPTY
        var i = 0
        while (i < n.length) {
            // codePointAt joins a surrogate pair, so emoji above 0xFFFF are checked as one value.
            val cp = n.codePointAt(i)
            if (isEmoji(cp)) return ILLEGAL
            // Advances by 2 chars for a surrogate pair and by 1 otherwise.
            i += Character.charCount(cp)
        }
        return null
    }

    // Checked per code point: emoji blocks, miscellaneous symbols and dingbats, variation
    // selectors, the zero-width joiner and regional indicators.
    private fun isEmoji(cp: Int): Boolean {
        // A lone joiner or variation selector is rejected even with no pictograph beside it.
        return cp in 0x1F000..0x1FAFF
            || cp in 0x2600..0x27BF
            || cp in 0xFE00..0xFE0F
            || cp == 0x200D
            || cp in 0x1F1E6..0x1F1FF
    }
}
