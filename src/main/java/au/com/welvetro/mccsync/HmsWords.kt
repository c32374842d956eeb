package au.com.welvetro.mccsync

/** The words the board shows for each HMS level. */
object HmsWords {
    /**
     * Any level not listed here reads as "Note".
     */
    fun level(l: HealthLevel): String = when (l) {
        HealthLevel.NOTICE -> "Notice"
        HealthLevel.CAUTION -> "Caution"
        HealthLevel.WARNING -> "Warning"
        HealthLevel.SERIOUS -> "Serious warning"
        else -> "Note"
    }
}
