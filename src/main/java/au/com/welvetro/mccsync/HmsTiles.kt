package au.com.welvetro.mccsync

/**
 * The tiles the Status Display sorts the warnings into. A tile shows always,
 * except the RTK tile, which shows only while it has warnings.
 */
object HmsTiles {
    /** The board's tiles, with the component codes each one claims. */
    enum class Tile(val words: String, val icon: P2Icon.Kind, val components: Set<Int>) {
        /**
         * Propulsion claims no component, so warnings reach it only by code.
         */
        PROPULSION("Propulsion", P2Icon.Kind.GAUGE, emptySet()),
        AVIONICS("Avionics", P2Icon.Kind.CHIP, setOf(4)),
        VISION("Vision Positioning", P2Icon.Kind.SENSING, setOf(11)),
        BATTERY("Battery", P2Icon.Kind.BATTERY, setOf(6)),
        RC("Remote Controller", P2Icon.Kind.RC_BATTERY, setOf(3)),
        TRANSMISSION("Image Transmission", P2Icon.Kind.HD, setOf(8, 28)),
        PAYLOAD("Payload", P2Icon.Kind.CAMERA, setOf(1, 5, 30)),
        RTK("RTK", P2Icon.Kind.RTK, setOf(26)),
    }

    /** The tile a component code belongs to, if any. */
    fun tileOf(component: Int?): Tile? =
        component?.let { c -> Tile.values().firstOrNull { c in it.components } }

    /**
     * The tile a code sorts to, from the first "0x" followed by four hex digits
     * in it: 0x1608 is propulsion, 0x1609 and 0x110B battery, 0x1720 payload;
     * otherwise groups 16, 19 and 1B are avionics, 1A vision, 17 and 1F image
     * transmission, and 14, 1C, 1D and 1E payload.
     */
    fun tileByCode(code: String?): Tile? {
        // Only the first match counts, and a null reads as "", which matches nothing. Uppercasing
        // makes 0x1a00 and 0x1A00 sort alike. For example, "0x16081234" gives the group "1608".
        val g = Regex("0x([0-9A-Fa-f]{4})").find(code ?: "")?.groupValues?.get(1)?.uppercase()
            ?: return null
        return when {
            // Exact codes come before the prefixes they share. Otherwise 1608 would sort to
            // avionics and 1720 to transmission.
            g == "1608" -> Tile.PROPULSION
            // No prefix below covers 11, so 110B would sort nowhere without this line.
            g == "1609" || g == "110B" -> Tile.BATTERY
            g == "1720" -> Tile.PAYLOAD
            g.startsWith("16") || g.startsWith("19") || g.startsWith("1B") -> Tile.AVIONICS
            g.startsWith("1A") -> Tile.VISION
            g.startsWith("17") || g.startsWith("1F") -> Tile.TRANSMISSION
            g.startsWith("1C") || g.startsWith("1D") || g.startsWith("1E") ||
                g.startsWith("14") -> Tile.PAYLOAD
            else -> null
        }
    }

    /** The tile a warning sorts to: by its code, then its description, then its component. */
    fun tileOf(w: HealthWarning): Tile? = tileByCode(w.code) ?: tileByCode(w.description) ?: tileOf(w.component)

    /** The warnings filed on one tile. */
    fun items(t: Tile, all: List<HealthWarning>): List<HealthWarning> =
        all.filter { tileOf(it) == t }

    /** Whatever sorts to no tile at all. */
    fun unplaced(all: List<HealthWarning>): List<HealthWarning> =
        all.filter { tileOf(it) == null }

    /** Keys into the board's three colourways (0 green, 1 amber, 2 red). */
    fun level(items: List<HealthWarning>): Int = when {
        // An empty list is green. A single serious warning makes the whole tile red.
        items.isEmpty() -> 0
        items.any { it.serious() } -> 2
        else -> 1
    }

    /** The tiles the board draws: all of them, the RTK tile only while it has warnings. */
    fun shown(all: List<HealthWarning>): List<Tile> =
        Tile.values().filter { it != Tile.RTK || items(it, all).isNotEmpty() }
}
