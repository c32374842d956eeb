package au.com.welvetro.mccsync

import org.json.JSONObject

/**
 * Unit handling.
 *
 *  - [mode] is one of MODES: a named convenience PRESET that sets all the kind
 *    choices at once.
 *  - [each] maps a kind -> a specific unit id, individually overriding the
 *    preset.
 */
object Units {
    val MODES = listOf("aviation_metric", "aviation", "metric", "aviation_imperial", "imperial")

    /**
     * Volatile so that readers on other threads see a new preset once it is assigned.
     */
    @Volatile var mode: String = "metric"
    /** Per-kind overrides (kind -> unit id); absent kinds follow the preset. */
    @Volatile var each: Map<String, String> = emptyMap()

    /** The settable kinds, in display order. */
    val KINDS = listOf("speed", "wind", "distance", "height", "temp", "pressure", "rain", "area")
    /**
     * Same kinds and order as KINDS, paired with display names.
     */
    val NAMES: List<Pair<String, String>> = listOf(
        "speed" to "Speed", "wind" to "Wind", "distance" to "Distance",
        "height" to "Height", "temp" to "Temperature", "pressure" to "Pressure",
        "rain" to "Rain", "area" to "Area",
    )

    /** Every selectable unit per kind - a single unit, or "A + B". */
    val CHOICES: Map<String, List<String>> = mapOf(
        "speed"    to listOf("kmh", "kt", "mph", "ms", "kt_kmh", "kt_mph"),
        "wind"     to listOf("kmh", "kt", "mph", "ms", "kt_kmh", "kt_mph"),
        "distance" to listOf("m_km", "ft_mi", "nm", "nm_m", "nm_ft"),
        "height"   to listOf("m", "ft", "ft_m"),
        "temp"     to listOf("c", "f", "c_f"),
        "pressure" to listOf("hpa", "inhg", "hpa_inhg"),
        "rain"     to listOf("mm", "in", "mm_in"),
        "area"     to listOf("ha", "acres"),
    )

    /** mode -> kind -> default unit id. */
    val PRESET: Map<String, Map<String, String>> = mapOf(
        "metric" to mapOf(
            "speed" to "kmh", "wind" to "kmh", "distance" to "m_km", "height" to "m",
            "temp" to "c", "pressure" to "hpa", "rain" to "mm", "area" to "ha"),
        "aviation_metric" to mapOf(
            "speed" to "kt_kmh", "wind" to "kt_kmh", "distance" to "nm_m", "height" to "ft_m",
            "temp" to "c", "pressure" to "hpa", "rain" to "mm", "area" to "ha"),
        "aviation" to mapOf(
            "speed" to "kt", "wind" to "kt", "distance" to "nm", "height" to "ft",
            "temp" to "c", "pressure" to "hpa", "rain" to "mm", "area" to "ha"),
        "aviation_imperial" to mapOf(
            "speed" to "kt_mph", "wind" to "kt_mph", "distance" to "nm_ft", "height" to "ft",
            "temp" to "c_f", "pressure" to "hpa_inhg", "rain" to "mm_in", "area" to "acres"),
        "imperial" to mapOf(
            "speed" to "mph", "wind" to "mph", "distance" to "ft_mi", "height" to "ft",
            "temp" to "f", "pressure" to "inhg", "rain" to "in", "area" to "acres"),
    )

    /** Human label for every unit id. */
    val LABEL: Map<String, String> = mapOf(
        "kmh" to "km/h", "kt" to "kt", "mph" to "mph", "ms" to "m/s",
        "kt_kmh" to "kt + km/h", "kt_mph" to "kt + mph",
        "m_km" to "m / km", "ft_mi" to "ft / mi", "nm" to "NM", "nm_m" to "NM + m",
        "nm_ft" to "NM + ft / mi",
        "m" to "m", "ft" to "ft", "ft_m" to "ft + m",
        "c" to "°C", "f" to "°F", "c_f" to "°C + °F",
        "hpa" to "hPa", "inhg" to "inHg", "hpa_inhg" to "hPa + inHg",
        "mm" to "mm", "in" to "in", "mm_in" to "mm + in",
        "ha" to "ha", "acres" to "acres",
    )

    /** Normalises a mode name; null when it is not one of MODES. */
    fun clean(m: String?): String? {
        // For example, " Metric " becomes "metric". Blank or unknown names give null.
        val v = m?.trim()?.lowercase()
        return v.takeIf { it in MODES }
    }

    /** Keep only known kinds whose value is one of that kind's own choices. */
    fun cleanEach(m: Map<String, Any?>?): Map<String, String> {
        if (m == null) return emptyMap()
        // Iterates KINDS, so the result follows KINDS order and drops unknown kinds, non-string
        // values, and ids that belong to another kind, such as "kt" for distance.
        return KINDS.mapNotNull { k ->
            val v = (m[k] as? String)?.takeIf { it in CHOICES.getValue(k) } ?: return@mapNotNull null
            k to v
        }.toMap()
    }

    /**
     * A null input parses as "{}". Malformed JSON yields an empty map rather than throwing.
     */
    fun cleanEach(json: String?): Map<String, String> = try {
        val o = JSONObject(json ?: "{}")
        // A JSON null comes back from opt as a non-String value, so cleanEach drops it.
        cleanEach(KINDS.associateWith { k -> if (o.has(k)) o.opt(k) else null })
    } catch (e: Exception) { emptyMap() }

    /**
     * Cleaning first means equal maps always give the same string in KINDS order, e.g.
     * {"speed":"kt","temp":"c"}. Ids are written without escaping.
     */
    fun eachJson(m: Map<String, String>): String = cleanEach(m).entries
        .joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }

    // ---- Composition ----
    /** The per-kind effective choice (explicit each override if valid for the
        kind, else the mode preset; an unknown mode falls back to aviation_metric). */
    fun kinds(mode: String = this.mode, each: Map<String, String> = this.each): Map<String, String> {
        // Unlike the default mode "metric", an unknown mode here falls back to aviation_metric.
        val preset = PRESET[mode] ?: PRESET.getValue("aviation_metric")
        // An override that is not one of its kind's choices is ignored, so that kind keeps the
        // preset value.
        val over = cleanEach(each)
        // Every preset lists all KINDS, so getValue cannot throw here.
        return KINDS.associateWith { k -> over[k] ?: preset.getValue(k) }
    }

    /**
     * Throws NoSuchElementException when k is not one of KINDS.
     */
    fun kind(k: String, mode: String = this.mode, each: Map<String, String> = this.each): String =
        kinds(mode, each).getValue(k)

    /** A preset maps to its kind choice; a real unit id passes through unchanged. */
    fun asKind(unitOrMode: String, k: String): String =
        if (unitOrMode in MODES) PRESET.getValue(unitOrMode).getValue(k) else unitOrMode

    // ---- Wind direction (how a from-direction is displayed) ----
    val DIRECTIONS = listOf("degrees" to "Degrees", "cardinal" to "Compass",
                            "degrees_cardinal" to "Degrees + Compass")
    @Volatile var direction: String = "degrees"
    /**
     * Normalised the same way as clean: trimmed and lowercased, else null.
     */
    fun cleanDirection(d: String?): String? {
        val v = d?.trim()?.lowercase()
        return v.takeIf { s -> DIRECTIONS.any { it.first == s } }
    }
    /**
     * Any unknown id is labelled as plain degrees.
     */
    fun directionLabel(d: String): String = DIRECTIONS.firstOrNull { it.first == d }?.second ?: "Degrees"

    /** Signature that changes when ANY displayed unit changes (preset OR an
        individual kind). */
    fun signature(): String = "$mode|${eachJson(each)}"

    // ---- Display conversions (speed factors are from m/s) ----
    fun speedOne(id: String): Pair<Double, String> = when (id) {
        "ms" -> 1.0 to "m/s"; "kmh" -> 3.6 to "km/h"; "mph" -> 2.2369363 to "mph"
        else -> 1.9438445 to "kt"
    }
    /**
     * "ft_m" returns false because feet stay primary.
     */
    fun heightIsMetres(id: String) = id == "m"   // "ft_m" adds the metres alongside
    /**
     * "c_f" counts as Fahrenheit.
     */
    fun tempIsF(id: String) = id == "f" || id == "c_f"
    fun distanceImperial(id: String) = id == "ft_mi" || id == "nm_ft"   // "nm" NM only
}
