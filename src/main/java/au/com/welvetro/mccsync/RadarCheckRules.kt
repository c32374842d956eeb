/*
 * Reconciles the app's rule set (helm) and planned height with a web check page, and turns the
 * page's verdict into display text. The app runs the generated JavaScript in the page. Rule sets
 * are read with RULESET_JS and settled by decide or licenceChanged, then written back with seedJs
 * or MARK_JS. Heights are read with ALT_READ_JS and altOf, and written with altSetJs. The verdict
 * comes from READ_JS and is turned into a RadarVerdict by parse, which title, stateWords, colour
 * and detail format. The object holds only constants and pure functions, so calls share no state.
 */
package au.com.welvetro.mccsync

import java.util.Locale
import org.json.JSONObject
import org.json.JSONTokener

object RadarCheckRules {
    const val PREFS = "helm-radar"

    const val PREF_RULE = "ruleSet"

    /**
     * decide puts the rule set it settles on in adopt. It sets seed only when helm must be written
     * into the page, and mark only when it takes the code of an unmarked page.
     */
    data class Step(val adopt: String?, val seed: String?, val mark: Boolean)

    /**
     * Takes the text after the first '|', or the whole string if there is none, and uppercases it.
     * Empty, "NULL" and "?" become null. For example, "0|casa_commercial_excluded" gives
     * "CASA_EXCLUDED".
     */
    fun ruleSetOf(raw: String?): String? =
        raw?.trim()?.trim(*charArrayOf())?.substringAfter('|')?.uppercase()
            ?.takeIf { it.isNotEmpty() && it != "NULL" && it != "?" }
            ?.let { if (it == "CASA_COMMERCIAL_EXCLUDED") "CASA_EXCLUDED" else it }

    // A marked page ("1|...") keeps its own rule set; an unmarked one is seeded from helm or adopted and marked.
    fun decide(raw: String?, helm: String?): Step {
        // Covers a null result, "null" or the '?' the script returns when the page has no
        // odCockpit: helm is adopted and nothing is written.
        if (!readable(raw)) return Step(helm, null, false)
        val s = raw!!.trim().trim(*charArrayOf())
        val code = ruleSetOf(s)
        // For an unmarked page such as "0|CASA_REOC" with helm "CASA_EXCLUDED", helm wins and is
        // seeded. With helm null or equal, the page's CASA_REOC is adopted and the page is marked.
        // "0|" with a non-null helm seeds helm, because its code is null.
        if (s.contains('|') && !s.startsWith("1|")) {
            return if (helm != null && helm != code) Step(helm, helm, false) else Step(code, null, true)
        }
        // A marked page, or text without '|', keeps its code and gets no writes.
        return Step(code, null, false)
    }

    /**
     * True when the page reports a usable rule set different from helm, including when helm is
     * null. It is false when the page can't be read or has no rule set.
     */
    fun licenceChanged(raw: String?, helm: String?): Boolean =
        readable(raw) && ruleSetOf(raw) != null && ruleSetOf(raw) != helm

    fun readable(raw: String?): Boolean =
        raw != null && raw != "null" && raw.trim().trim(*charArrayOf()) != "?"

    const val MARKER = "odHelmLicence"

    /**
     * Returns '0' or '1' for whether the marker key exists, then '|' and the stored rule set. This
     * is the format that decide and ruleSetOf split on. A JSON parse failure still returns the
     * marker flag with an empty rule set.
     */
    const val RULESET_JS =
        "(function(){if(!window.odCockpit)return '?';var m='0';try{m=localStorage.getItem('$MARKER')?'1':'0';var p=JSON.parse(localStorage.getItem('welvetro-airspace-check-preferences-v1')||'{}');return m+'|'+(p.ruleSet||'');}catch(e){return m+'|';}})()"

    /**
     * Returns the stored aglFt rounded to a whole number, or an empty string when it is missing,
     * not finite or unreadable.
     */
    const val ALT_READ_JS =
        "(function(){if(!window.odCockpit)return '?';try{var p=JSON.parse(localStorage.getItem('welvetro-airspace-check-preferences-v1')||'{}')||{};var v=Number(p.aglFt);return (p.aglFt!=null&&isFinite(v))?String(Math.round(v)):'';}catch(e){return '';}})()"

    const val FT_PER_M = 3.280839895

    /**
     * Math.round gives a Long, which is narrowed to Int. For example, feet(120) = round(393.70) =
     * 394.
     */
    fun feet(m: Int): Int = Math.round(m * FT_PER_M).toInt()

    /**
     * For example, metres(394) = round(120.09) = 120, so a feet/metres round trip of 120 m is
     * stable.
     */
    fun metres(ft: Int): Int = Math.round(ft / FT_PER_M).toInt()

    /**
     * Accepts only whole, non-negative numbers: "-5", "12.5" and "" all give null.
     */
    fun altOf(raw: String?): Int? =
        raw?.trim()?.trim(*charArrayOf())?.toIntOrNull()?.takeIf { it >= 0 }

    /**
     * Compares the stored feet, turned back into metres, with m. If they match it returns 'same'
     * without writing, so repeated calls don't rewrite storage. Otherwise it stores feet(m), for
     * example 394 for m = 120.
     */
    fun altSetJs(m: Int): String =
        "(function(){if(!window.odCockpit)return '?';try{var k='welvetro-airspace-check-preferences-v1';var p=JSON.parse(localStorage.getItem(k)||'{}')||{};var c=Number(p.aglFt);if(p.aglFt!=null&&isFinite(c)&&Math.round(c/3.280839895)===$m)return 'same';p.aglFt=${feet(m)};localStorage.setItem(k,JSON.stringify(p));return 'set';}catch(e){return '?';}})()"

    const val MARK_JS =
        "(function(){try{localStorage.setItem('$MARKER','1');}catch(e){}})()"

    fun seedJs(rule: String): String {
        // Only letters, digits and '_' are kept, so the value can't end the quoted JS string
        // literal it is placed in.
        val clean = rule.filter { it.isLetterOrDigit() || it == '_' }
        // Also sets the marker key, so the next RULESET_JS read starts with "1|" and decide keeps
        // this rule set.
        return "(function(){try{var k='welvetro-airspace-check-preferences-v1';var p=JSON.parse(localStorage.getItem(k)||'{}')||{};p.ruleSet='$clean';localStorage.setItem(k,JSON.stringify(p));localStorage.setItem('$MARKER','1');}catch(e){}})()"
    }

    /**
     * Each NOTAM, whether string or object, becomes "id: text" with whitespace collapsed, and
     * empty entries are dropped. The whole verdict comes back as a JSON string, or null when the
     * page has none or throws.
     */
    const val READ_JS =
        "(function(){try{var v=window.odCockpit&&odCockpit.verdict&&odCockpit.verdict();if(!v)return null;var n=(v.notams||[]).map(function(r){if(typeof r==='string')return r;var id=r.id||r.code||r.notamId||'';var t=r.text||r.message||r.summary||r.body||r.raw||r.description||'';return (id?id+': ':'')+String(t).replace(/\\s+/g,' ').trim();}).filter(function(s){return s;});return JSON.stringify({level:v.level,label:v.label||'',lines:v.lines||[],notams:n,notamStatus:v.notamStatus||'',ready:!!v.ready,rows:v.rows||[],aircraft:v.aircraft||null,height:v.height||null});}catch(e){return null;}})()"

    const val RECHECK_M = 1000.0

    fun url(base: String, lat: Double, lng: Double): String {
        val b = base.trimEnd(*charArrayOf())
        val theme = HelmTheme.webWord()
        // Locale.ROOT keeps '.' as the decimal separator whatever the device locale. Coordinates
        // get five decimals, for example -33.868820 becomes -33.86882.
        return b + "/dronecheck/airspace.php?cockpit=1&check=1&theme=" + theme +
            String.format(java.util.Locale.ROOT, "&lat=%.5f&lng=%.5f", lat, lng)
    }

    /**
     * Null and any unlisted rule set fall back to "Recreational".
     */
    fun ruleWords(ruleSet: String?): String = when (ruleSet) {
        "CASA_REOC" -> ""
        "CASA_EXCLUDED" -> "Excluded"
        else -> "Recreational"
    }

    private val LEVELS = setOf("", "caution", "stop", "checking")
    private val ROW_KINDS = setOf("stop", "caution", "clear", "info")

    /**
     * Returns null for short or "null" input, for a level outside LEVELS, or for any JSON
     * exception. Missing optional parts become empty lists or null.
     */
    fun parse(raw: String?): RadarVerdict? {
        if (raw == null || raw == "null" || raw.length < 2) return null
        return try {
            // The page may hand back the JSON text itself wrapped as a JSON string.
            val json = if (raw.startsWith("\"")) (JSONTokener(raw).nextValue() as? String ?: return null) else raw
            val obj = JSONObject(json)
            val level = obj.optString("level").takeIf { it in LEVELS } ?: return null
            // Array entries that are not objects are skipped, an unknown kind falls back to
            // "info", and rows with a blank t are dropped.
            val rows = obj.optJSONArray("rows")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
                    RadarRow(
                        o.optString("").takeIf { it in ROW_KINDS } ?: "info",
                        o.optString(""),
                        o.optString(""),
                    )
                }.filter { it.t.isNotBlank() }
            } ?: emptyList()
            // withinKm defaults to 10.0 when "within_km" is absent or not numeric.
            val aircraft = obj.optJSONObject("aircraft")?.let { a ->
                RadarTraffic(
                    status = a.optString("status"),
                    total = a.optInt("total"),
                    withinKm = a.optDouble("within_km", 10.0),
                    planAglFt = a.optIntOrNull(""),
                    items = a.optJSONArray("items")?.let { list ->
                        (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { p ->
                            RadarPlane(
                                p.optString(""),
                                p.optDouble(""),
                                p.optIntOrNull("bearing"),
                                p.optIntOrNull(""),
                                p.optString("ft_ref", "amsl"),
                                p.optIntOrNull(""),
                                p.optString(""),
                                p.optBoolean("threat"),
                            )
                        }
                    } ?: emptyList(),
                )
            }
            // A height whose text is blank is discarded whole, even if it has steps.
            val height = obj.optJSONObject("height")?.let { h ->
                RadarHeight(
                    ft = h.optIntOrNull(""),
                    m = h.optIntOrNull(""),
                    text = h.optString("text"),
                    steps = h.optJSONArray("steps")?.let { list ->
                        (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { s ->
                            RadarStep(s.optString("class"), s.optString("vertical"), s.optString("text"))
                        }.filter { it.text.isNotBlank() }
                    } ?: emptyList(),
                )
            }?.takeIf { it.text.isNotBlank() }
            RadarVerdict(
                level = level,
                label = obj.optString("label"),
                lines = obj.optStringList("lines"),
                notams = obj.optStringList("notams"),
                notamStatus = obj.optString("notamStatus"),
                ready = obj.optBoolean("ready"),
                rows = rows,
                aircraft = aircraft,
                height = height,
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun JSONObject.optStringList(key: String): List<String> {
        val a = optJSONArray(key) ?: return emptyList()
        // optString turns numbers or booleans in the array into text, and blank entries are
        // removed.
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * Absent keys and JSON null give null. Non-numeric values also give null, because optDouble
     * returns NaN for them. A numeric 12.6 gives 13.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() }?.let { Math.round(it).toInt() } else null

    private val COMPASS = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    /**
     * Divides the bearing into 16 sectors of 22.5 degrees. floorMod wraps the index, so 350 gives
     * round(15.56) = 16, which is sector 0, and negative bearings wrap too.
     */
    fun compass(b: Int?): String? = b?.let { COMPASS[Math.floorMod(Math.round(it / 22.5).toInt(), 16)] }

    fun planeLine(p: RadarPlane, planAglFt: Int?): String {
        val dist = String.format(java.util.Locale.ROOT, "", p.km) +
            (compass(p.bearing)?.let { " $it" } ?: "")
        val ft = p.ft?.let {
            String.format(java.util.Locale.ROOT, "", it, if (p.ftRef == "") "" else "AMSL")
        }
        // Falls back to a generic phrase when no planned height is known.
        val plan = if (planAglFt != null) "your planned $planAglFt" else "your planned height"
        // relFt is shown as an absolute value with grouping: "below" with -1200 gives "1,200 ft
        // below your planned 400". A missing relFt or another rel value leaves the part out.
        val rel = when (p.rel) {
            "level" -> "level with $plan"
            "below" -> p.relFt?.let { String.format(java.util.Locale.ROOT, "%,d ft below %s", Math.abs(it), plan) }
            "above" -> p.relFt?.let { String.format(java.util.Locale.ROOT, "%,d ft above %s", Math.abs(it), plan) }
            else -> null
        }
        val tag = if (p.threat) "" else ""
        // A blank id is shown as "Aircraft". Null parts such as a missing ft are skipped by
        // listOfNotNull.
        return tag + listOfNotNull(p.id.ifBlank { "Aircraft" }, dist, ft, rel).joinToString("")
    }

    fun detail(v: RadarVerdict): List<String> {
        val out = mutableListOf<String>()
        if (v.rows.isEmpty()) {
            // Without rows, the verdict lines are used instead, except the first.
            v.lines.drop(1).forEach { out.add("" + noPointer(it)) }
        } else {
            // Rows are grouped by severity (stop, caution, info, then clear) whatever order the
            // page sent them in. Clear rows leave out their detail text.
            v.rows.filter { it.s == "stop" }.forEach { out.add("${it.t}${detailD(it)}") }
            v.rows.filter { it.s == "caution" }.forEach { out.add("!  ${it.t}${detailD(it)}") }
            v.rows.filter { it.s == "info" }.forEach { out.add("${it.t}${detailD(it)}") }
            v.rows.filter { it.s == "clear" }.forEach { out.add("${it.t}") }
        }
        v.aircraft?.let { ac ->
            out.add("")
            // Loading and error statuses are checked before total, so they win even when a count
            // is present.
            when {
                ac.status == "loading" -> out.add("Aircraft nearby: still loading")
                ac.status == "error" -> out.add("Aircraft nearby: the live traffic couldn't be read - look and listen before you fly")
                ac.total == 0 -> out.add(String.format(java.util.Locale.ROOT, "Aircraft nearby: none within %.0f km", ac.withinKm))
                else -> {
                    out.add(String.format(java.util.Locale.ROOT, "Aircraft nearby (within %.0f km):", ac.withinKm))
                    ac.items.forEach { out.add("   " + planeLine(it, ac.planAglFt)) }
                    // For example, total 7 with 5 listed items adds "and 2 more".
                    if (ac.total > ac.items.size) out.add("   and ${ac.total - ac.items.size} more")
                }
            }
        }
        v.height?.let { h ->
            out.add("")
            out.add("Height limit: ${h.text}")
            if (h.steps.isNotEmpty()) {
                out.add("Controlled airspace above this point:")
                h.steps.forEach {
                    out.add("   ${it.text}" + if (it.vertical.isBlank()) "" else "  (${it.vertical})")
                }
            }
        }
        // The NOTAM summary and every NOTAM are always appended last, even when nothing else was
        // added.
        out.add("")
        out.add(notamLine(v))
        v.notams.forEach { out.add("NOTAM  $it") }
        return out
    }

    private fun detailD(r: RadarRow): String {
        val d = noPointer(r.d)
        return if (d.isBlank()) "" else ": $d"
    }

    /**
     * A null verdict or an unknown level reads as "Checking...".
     */
    fun title(v: RadarVerdict?): String = when (v?.level) {
        "stop" -> "Stop"
        "caution" -> "Caution"
        "" -> ""
        else -> "Checking..."
    }

    // Caution labels such as "X - use caution" are turned into "Caution: x".
    fun stateWords(v: RadarVerdict?): String {
        val raw = v?.label.orEmpty().replace(Regex(""), " ").trim()
        // A null or still-checking verdict shows its label, or a default phrase when there is
        // none.
        if (v == null || v.level == "checking") return raw.ifBlank { "Checking airspace" }
        if (raw.isBlank()) return title(v)
        if (v.level != "caution") return raw
        if (raw.equals("Use caution", ignoreCase = true)) return "Caution"
        // The lazy first group stops before an optional dash and "use". For example, "Near
        // aerodrome & heliport - use caution" gives "Caution: near aerodrome and heliport". Labels
        // that don't end in caution, warning or danger are returned unchanged.
        val m = Regex("""^(.+?)\s*(?:[—-]\s*)?(?:use\s+)?(caution|warning|danger)$""", RegexOption.IGNORE_CASE)
            .find(raw) ?: return raw
        val context = m.groupValues[1].trim().trimEnd(*charArrayOf()).trim().replace(" & ", " and ")
        val first: (String) -> String = { w -> w.replaceFirstChar { it.lowercase(java.util.Locale.ROOT) } }
        val risk = m.groupValues[2].lowercase(java.util.Locale.ROOT)
            .replaceFirstChar { it.uppercase(java.util.Locale.ROOT) }
        return "$risk: ${first(context)}"
    }

    fun noPointer(s: String): String =
        s.replace(Regex("""\s*See the weather report below[^.]*\.?""", RegexOption.IGNORE_CASE), "").trim()

    /**
     * Returns a packed colour int chosen by level. A null verdict or an unknown level uses the
     * last branch.
     */
    fun colour(v: RadarVerdict?): Int = when (v?.level) {
        "stop" -> -5242848
        "caution" -> -4753121
        "" -> -14975173
        else -> -12956582
    }

    fun notamLine(v: RadarVerdict): String = when {
        // A non-empty NOTAM list takes priority over notamStatus, so a count is shown even if the
        // status says error.
        v.notams.isNotEmpty() -> "${v.notams.size} Notice${if (v.notams.size == 1) "" else ""} to Air Missions"
        v.notamStatus == "loaded" -> "No Notices to Air Missions here"
        // "error" and "missing" share one warning. Any other status, including an empty one, reads
        // as still loading.
        v.notamStatus == "error" || v.notamStatus == "missing" ->
            "Notices to Air Missions couldn't be read: check them before you fly"
        else -> "Reading Notices to Air Missions..."
    }
}
