package au.com.welvetro.mccsync

/**
 * Where the fill bar of a status tile begins and how wide it is.
 */
object StatusBoxFill {
    const val BADGE_START = 10
    const val BADGE_W = 18
    const val GAP = 3
    /**
     * A badge moves the bar start from 10 to 31 and narrows the bar from 232 to 211.
     */
    fun start(badge: Boolean): Int = if (badge) BADGE_START + BADGE_W + GAP else 10
    fun width(badge: Boolean): Int = if (badge) 211 else 232
}
