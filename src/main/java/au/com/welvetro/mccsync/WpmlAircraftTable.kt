package au.com.welvetro.mccsync

/**
 * Fixed table of DJI WPML drone and payload enums per aircraft model: droneEnum with droneSub,
 * and the payloadEnum of the camera each aircraft carries.
 */
internal object WpmlAircraftTable {

    /**
     * Each entry is (name, droneEnum, droneSub, payloadEnum). Lookups take the first match, so a
     * droneEnum/droneSub pair must not repeat here or in notYetFlown.
     */
    private val built = mapOf(
        "M4E" to WpmlAircraft("Matrice 4E", 99, 0, 88),
        "M4T" to WpmlAircraft("Matrice 4T", 99, 1, 89),
        "M4D" to WpmlAircraft("Matrice 4D", 100, 0, 98),
        "M4TD" to WpmlAircraft("Matrice 4TD", 100, 1, 99),
        "M3E" to WpmlAircraft("Mavic 3 Enterprise", 77, 0, 66),
        "M3T" to WpmlAircraft("Mavic 3 Thermal", 77, 1, 67),
        "M3M" to WpmlAircraft("Mavic 3 Multispectral", 77, 2, 68),
        "M3D" to WpmlAircraft("Matrice 3D", 91, 0, 80),
        "M3TD" to WpmlAircraft("Matrice 3TD", 91, 1, 81),
        "M30" to WpmlAircraft("Matrice 30", 67, 0, 52),
        "M30T" to WpmlAircraft("Matrice 30T", 67, 1, 53),
    )

    /** Zenmuse payload name → payloadEnum, valid under the industrial controllers (M350/M300). */
    val zenmuse = mapOf(
        "H20" to 42, "H20T" to 43, "H20N" to 61, "H30" to 82, "H30T" to 83,
    )

    /** Industrial controllers: droneEnum fixed, payload chosen from [zenmuse]. */
    private val withZenmuse = mapOf(
        "M350" to ("Matrice 350 RTK" to 89),
        "M300" to ("Matrice 300 RTK" to 60),
    )

    /** Predicted aircraft that have not been flown yet. */
    private val notYetFlown = mapOf(
        "M3TA" to WpmlAircraft("Mavic 3TA", 77, 3, 129),
    )

    /** Predicted controller with the Zenmuse payloads it takes; not flown yet. */
    private val notYetFlownZenmuse = mapOf(
        "M400" to Triple("Matrice 400", 103, setOf("H30", "H30T")),
    )

    /** Models deliberately left out of the table. */
    val unpublished = setOf("MINI3", "MINI3PRO", "MINI4PRO")

    /** The aircraft name for a droneEnum/droneSub pair, from any of the tables, or null. */
    fun nameOf(droneEnum: Int?, droneSub: Int?): String? =
        (built.values + notYetFlown.values)
            .firstOrNull { it.droneEnum == droneEnum && it.droneSub == (droneSub ?: 0) }?.name
            ?: withZenmuse.values.firstOrNull { it.second == droneEnum }?.first
            ?: notYetFlownZenmuse.values.firstOrNull { it.second == droneEnum }?.first

    /**
     * The aircraft and payload keys named by a departure's drone and payload words, or nulls if the
     * drone word is not in the `x-enum-sub` shape. A complete aircraft returns its key twice; a
     * controller returns its key and the Zenmuse key matching field 1 of the payload word, if any.
     */
    fun wordsFor(droneKey: String, payloadKey: String): Pair<String?, String?> {
        // Only whole-number fields are kept, so a word whose first field isn't a number has two
        // left and is refused. Example: "0-99-1" gives [0, 99, 1], which is M4T.
        val drone = droneKey.split("-").mapNotNull { it.toIntOrNull() }
        val payload = payloadKey.split("-").mapNotNull { it.toIntOrNull() }
        if (drone.size != 3) return null to null
        // Complete aircraft are tried before controllers, and they match on both droneEnum and
        // droneSub.
        built.entries.firstOrNull { it.value.droneEnum == drone[1] && it.value.droneSub == drone[2] }
            ?.let { return it.key to it.key }
        notYetFlown.entries.firstOrNull { it.value.droneEnum == drone[1] && it.value.droneSub == drone[2] }
            ?.let { return it.key to it.key }
        // Controllers match on droneEnum alone, and droneSub is ignored.
        val controller = withZenmuse.entries.firstOrNull { it.value.second == drone[1] }?.key
            ?: notYetFlownZenmuse.entries.firstOrNull { it.value.second == drone[1] }?.key
            ?: return null to null
        // A payload word not in three number fields still returns the controller, with a null
        // Zenmuse key. Example: "1-43-0" gives H20T.
        val zenCode = payload.takeIf { it.size == 3 }?.get(1)
        return controller to zenmuse.entries.firstOrNull { it.value == zenCode }?.key
    }

    /** False for the predicted models that have not been flown. */
    fun flown(key: String): Boolean = key != "M400" && key != "M3TA"

    /**
     * The aircraft for a predicted model, with [zenmuseKey] completing a predicted controller
     * (null if it doesn't take that payload); any other model goes through [forModel].
     */
    fun published(key: String, zenmuseKey: String? = null): WpmlAircraft? {
        // Predicted models are answered here without checking flown(). Other keys go to forModel,
        // which calls back here only for predicted keys, so the two never loop.
        notYetFlown[key]?.let { return it }
        val (name, drone, payloads) = notYetFlownZenmuse[key] ?: return forModel(key, zenmuseKey)
        if (zenmuseKey == null || zenmuseKey !in payloads) return null
        // getValue throws on a missing key, so each predicted controller's payload set must name
        // only keys of zenmuse.
        return WpmlAircraft("$name with Zenmuse $zenmuseKey", drone, 0, zenmuse.getValue(zenmuseKey), 0)
    }

    /**
     * The aircraft for [key], or null. Predicted models count only when [on] says they have flown;
     * [zenmuseKey] completes a controller-only model.
     */
    fun forModel(key: String, zenmuseKey: String? = null, on: (String) -> Boolean = ::flown): WpmlAircraft? = when {
        // With the default predicate, flown() is false for every predicted key, so these give
        // null. A caller passes another predicate to admit them.
        key in notYetFlown || key in notYetFlownZenmuse -> if (on(key)) published(key, zenmuseKey) else null
        else -> built[key] ?: withZenmuse[key]?.let { (name, drone) ->
            val payload = zenmuseKey?.let(zenmuse::get) ?: return@let null
            WpmlAircraft("$name with Zenmuse $zenmuseKey", drone, 0, payload, 0)
        }
    }
}
