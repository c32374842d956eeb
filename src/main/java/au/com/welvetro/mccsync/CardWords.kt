package au.com.welvetro.mccsync

import java.util.Locale

/**
 * Words for the card gauge.
 */
object CardWords {
    /**
     * Card sizes in decimal gigabytes. A reported capacity matches a size
     * when it lands within size*0.85..size; anything off the list falls
     * back to plain gigabytes.
     */
    private val SIZES = listOf(8, 16, 32, 64, 128, 256, 512, 1024, 1536, 2048)

    /**
     * The card's total at the precision that fits it: 128 reads "128G",
     * 1024 reads "1T", 1536 reads "1.5T".
     */
    fun total(mb: Long): String {
        // For example, 122000 MiB gives about 127.9 GB, which matches 128 and reads "128G".
        val cap = mb * 1.048576 / 1000.0   // MiB -> decimal GB
        val card = SIZES.firstOrNull { cap <= it && cap >= it * 0.85 }
            ?: return "%.0fG".format(Locale.ROOT, mb / 1024.0)
        return when {
            // 1024 and 2048 read "1T" and "2T"; 1536 falls through to "1.5T".
            card % 1024 == 0 -> "${card / 1024}T"
            card <= 1024     -> "${card}G"
            else             -> "%.1fT".format(Locale.ROOT, card / 1024.0)
        }
    }

    /**
     * The free space, followed by " / total" when the total is known;
     * "No card" when no card is inserted, "--" when nothing is known.
     */
    fun text(st: AircraftState): String {
        if (!st.connected) return "--"
        // Only an explicit false means no card; null falls through to the free-space check.
        if (st.sdInserted == false) return "No card"
        val free = st.sdFreeMb ?: return "--"
        // Strips spaces and a trailing "B" to match the compact total.
        val f = Preflight.storageText(free.toLong()).replace(" ", "").removeSuffix("B")
        val total = st.sdTotalMb?.let { " / ${CardWords.total(it)}" } ?: ""
        return "$f$total"
    }

}
