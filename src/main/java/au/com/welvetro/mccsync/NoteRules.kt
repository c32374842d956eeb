package au.com.welvetro.mccsync

object NoteRules {
    // How long the NOTE lingers: weighted by reading time (word count),
    // errors linger longer, clamped between a floor and a cap.
    fun showFor(text: String, error: Boolean): Long {
        val words = text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
        // Example: 12 words give 2000 + 3996 = 5996 ms, raised to 6000 (12000 for an error).
        return (2_000L + words * 333L).coerceIn(if (error) 12_000L else 6_000L, 20_000L)
    }
}
