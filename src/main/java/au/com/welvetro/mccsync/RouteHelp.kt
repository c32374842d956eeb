package au.com.welvetro.mccsync

// The on-screen help for making a route, walked through step by step.
object RouteHelp {
    const val DJI_GEOMETRIC_NOTES = "Notes:\n" +
        "1. It is recommended to set distance between route and geometric surface greater than 30 m. Otherwise, satellite signal may be affected\n" +
        "2. Mapping surface should be non-reflective and have rich texture. Avoid mapping glass walls\n" +
        "3. Make sure there is enough space when aircraft is performing tasks. Avoid starting tasks in areas with dense buildings or trees\n" +
        "4. Make sure RTK is working properly when checking flight details and during tasks"

    // Size of a help picture in the 1920x1080 design frame.
    const val PIC_H = 623f
    const val PIC_W = 815f
    const val SHEET_ALPHA = 230

    // One step of the instructions, with an optional note under it.
    data class Page(val step: String, val body: String, val notes: String? = null)
    /**
     * pic is the base name for the screenshot files; when it is blank, picture() returns an empty
     * string.
     */
    data class Help(val type: String, val title: String, val pages: List<Page>, val pic: String = "")
    // The screenshot that goes with a page, in the light or dark theme; empty when the help has none.
    fun picture(h: Help, page: Int, dark: Boolean): String =
        if (h.pic.isBlank()) "" else "route-help/${h.pic}-${page + 1}-${if (dark) "dark" else "light"}.webp"

    // The step names the manufacturer uses for each route type.
    val DJI_STEPS: Map<String, List<String>> = mapOf(
        "facade" to listOf("Create Slope",
            "Adjust and Confirm AR Slope in Liveview",
            "Adjust Flight Route Parameters in Route Viewer"),
        "orbit" to listOf("Set Mapping Area Shape",
            "Set Bottom and Top Bases Altitude on Camera View",
            "Adjust Flight Parameters in Settings"))

    /**
     * type must be "facade", the key forType maps back to this help.
     */
    val SLOPE = Help("facade", "Slope Route Instructions", listOf(
        Page("Create Slope",
            "Tap the two ends of the slope on the map. The route flies rows along it from the lowest row to the highest, with the camera level and facing the slope\n" +
            "Tap Swap side to fly on the slope's other side",
            "Helm's Slope Route is for an upright face, such as a wall, the side of a building or a cliff. A slope that leans back can't be set yet"),
        Page("Set Distance and Heights",
            "In the settings panel on the right, set Distance from the face, then Lowest row and Highest row",
            "The planner works from the map and can't see the slope: check its height on site, and keep the distance clear of anything that sticks out from it"),
        Page("Adjust Flight Route Parameters",
            "Change the speed and overlaps in the settings panel on the right, and drag either end of the slope on the map to move it\n" +
            "If the panel is folded away, tap its tab on the right of the map to open it"),
    ), pic = "slope")

    /**
     * type must be "orbit", the key forType maps back to this help.
     */
    val GEOMETRIC = Help("orbit", "Notes on How to Use Geometric Routes", listOf(
        Page("Set Mapping Area Shape",
            "Tap the centre of the structure on the map. The bottom base is a circle round it: set its size with Radius in the settings panel on the right",
            "A polygonal bottom base can't be set in Helm yet"),
        Page("Set Bottom and Top Bases Altitude",
            "In the settings panel, the route's height is the bottom base. Circles and Climb between circles set the top base: each circle flies one climb higher than the last",
            "Helm can't record a base's altitude by flying the aircraft there yet: check the structure's height on site before you set them"),
        Page("Adjust Flight Parameters in Settings",
            "Notes:\n" +
            "1. It is recommended to set distance between route and geometric surface greater than 30 m. Otherwise, satellite signal may be affected\n" +
            "2. Mapping surface should be non-reflective and have rich texture. Avoid mapping glass walls\n" +
            "3. Make sure there is enough space when aircraft is performing tasks. Avoid starting tasks in areas with dense buildings or trees\n" +
            "4. Make sure RTK is working properly when checking flight details and during tasks"),
    ), pic = "geometric")

    // The help written for a route type, or null when there is none.
    fun forType(type: String): Help? = when (type) {
        "facade" -> SLOPE
        "orbit" -> GEOMETRIC
        else -> null
    }

    // Back only after the first page, Next until the last, where Done takes its place.
    fun buttons(page: Int, count: Int): List<String> = when {
        // A help with zero or one page offers only Done.
        count <= 1 -> listOf("Done")
        page <= 0 -> listOf("Next")
        page >= count - 1 -> listOf("Back", "Done")
        else -> listOf("Back", "Next")
    }

    /**
     * page counts from zero. For example, page 0 of 3 gives "1/3 Create Slope".
     */
    fun stepLine(page: Int, count: Int, step: String): String = "${page + 1}/$count $step"

    // Everything on the help page in pixels: the title, the close box, the text column,
    // the buttons and the picture.
    data class Layout(
        val s: Float, val titleSize: Float, val titleCy: Float,
        val xCx: Float, val xCy: Float, val xBox: Float, val xLine: Float,
        val colLeft: Float, val colWidth: Float, val colTop: Float, val colBottom: Float,
        val stepSize: Float, val bodySize: Float, val btnTop: Float, val btnH: Float,
        val backLeft: Float, val nextLeft: Float, val btnW: Float, val btnText: Float,
        val xLeft: Float, val xTop: Float,
        // The picture, and whether the picture and the text column stack or sit beside each other.
        val picLeft: Float, val picTop: Float, val picW: Float, val picH: Float, val stacked: Boolean)

    // Scales the 1920x1080 design to the screen, with dpx keeping the smallest parts usable;
    // a portrait screen stacks the picture above the text.
    fun layout(w: Float, h: Float, dpx: Float): Layout {
        /**
         * The smaller ratio scales the whole design to fit both sides without cropping, so one
         * axis may have spare room. For example, 1280x800 gives s = min(0.667, 0.741) = 0.667.
         */
        val s = minOf(w / 1920f, h / 1080f)
        val btnH = maxOf(94 * s, 48 * dpx)
        val side = maxOf(95 * s, 12 * dpx)
        val stacked = h > w
        /**
         * In landscape the buttons sit at design row 937, but are lifted when needed so their
         * bottom stays at least 8 dp above the screen edge.
         */
        val btnTop = if (stacked) h - btnH - 16 * dpx else minOf(937 * s, h - btnH - 8 * dpx)
        val gap = 49 * s
        val width = w - 2 * side
        /**
         * Each button takes half the width between the side margins, less the gap, up to the
         * design's 840.
         */
        val btnW = minOf(840 * s, (width - gap) / 2)
        val titleCy = 60 * s
        /**
         * The close box is at least 48 dp for touch and never smaller than titleCy.
         */
        val xBox = maxOf(48 * dpx, titleCy)
        val xLine = 34 * s
        val xCx = w - maxOf(55 * s, xLine / 2 + 4 * dpx)
        val titleSize = maxOf(42 * s, 16 * dpx)
        /**
         * This keeps the whole close box inside the right edge of the screen.
         */
        val xLeft = minOf(xCx - xBox / 2, w - xBox)
        val xTop = maxOf(0f, titleCy - xBox / 2)
        /**
         * The picture starts at design row 229, or lower if needed so it starts 4 dp below the
         * close box.
         */
        val picTop = maxOf(229 * s, xTop + xBox + 4 * dpx)
        val colBottom = btnTop - maxOf(24 * s, 6 * dpx)
        // The design frame is centred across the screen's width.
        val offset = (w - 1920 * s) / 2
        val colLeft: Float
        val colWidth: Float
        val colTop: Float
        val picLeft: Float
        val picW: Float
        val picH: Float
        if (!stacked) {
            // Only the height is capped to the space above colBottom. The width stays at the
            // design scale.
            picH = minOf(PIC_H * s, colBottom - picTop)
            // The design columns are offset by the centring margin, so spare width is split evenly
            // on both sides.
            colLeft = offset + 983 * s
            colWidth = minOf(842 * s, w - colLeft - side)
            picLeft = 95 * s + offset
            picW = PIC_W * s
            colTop = picTop
        } else {
            // When stacked, the picture spans the text width and keeps the 815:623 shape, but
            // takes at most 45% of the height between picTop and colBottom so the text keeps room.
            // For example, a width of 1000 gives a height of about 764 before that cap.
            picH = minOf(PIC_H * width / PIC_W, (colBottom - picTop) * 0.45f)
            picW = width
            colWidth = width
            colTop = picTop + picH + 16 * dpx
            colLeft = side
            picLeft = side
        }
        return Layout(
            s = s,
            titleSize = titleSize, titleCy = titleCy,
            xCx = xCx, xCy = titleCy, xBox = xBox, xLine = xLine,
            colLeft = colLeft, colWidth = colWidth, colTop = colTop, colBottom = colBottom,
            stepSize = maxOf(36 * s, 14 * dpx),
            bodySize = maxOf(31 * s, 12 * dpx),
            btnTop = btnTop, btnH = btnH,
            backLeft = w / 2 - gap / 2 - btnW, nextLeft = w / 2 + gap / 2,
            btnW = btnW, btnText = maxOf(xLine, 14 * dpx),
            xLeft = xLeft, xTop = xTop,
            picLeft = picLeft, picTop = picTop, picW = picW, picH = picH,
            stacked = stacked)
    }
}
