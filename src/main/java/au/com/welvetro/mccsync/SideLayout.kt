package au.com.welvetro.mccsync

/** Checks that a side column ends above the lens row, with a gap between them. */
object SideLayout {
    fun clear(
        refH: Float,
        edge: Int,
        lensRowH: Int,
        pipShown: Boolean,
        pipH: Int,
        colTop: Int,
        colH: Int,
        gap: Int = 8,
    ): Boolean = columnBottom(colTop, colH) + gap <= lensRowTop(refH, edge, lensRowH, pipShown, pipH)

    fun columnBottom(colTop: Int, colH: Int): Int = colTop + colH

    /**
     * Where the lens row's top edge sits. A shown PIP is stacked above the lens row, 6px apart, and
     * raises that top by its height plus the spacing.
     */
    fun lensRowTop(
        refH: Float,
        edge: Int,
        lensRowH: Int,
        pipShown: Boolean,
        pipH: Int,
    ): Float {
        // With refH 800, edge 16, lensRowH 60 and a shown 120px PIP, the top is 800 - 16 - 60 -
        // 126 = 598.
        val edge6 = if (pipShown) pipH + 6 else 0
        return refH - edge - lensRowH - edge6
    }
}
