package au.com.welvetro.mccsync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keyboard layouts, controller button bindings, button combos and the
 * controls guide.
 *
 * Everything here is pure: the layout store changes through these functions
 * returning a new state, and the guide is computed by filtering bindings
 * against the live state, so a card never advertises a shortcut that cannot
 * work right now.
 */
object Controls {

    /** Built-in layout always selectable; never stored in customs. */
    const val FH2 = "fh2"
    const val FH2_NAME = "FlightHub 2"
    /** Own layouts store up to this many. */
    const val MAX_OWN = 10

    /** Action id to human label. The ids are the stored keys. */
    val LABELS = linkedMapOf(
        "pause" to "Pause route",
        "resume" to "Resume route",
        "stop" to "Stop (on a route: pause)",
        "home" to "Return home",
        "photo" to "Photo",
        "rec" to "Record (start / stop)",
        "zin" to "Zoom in",
        "zout" to "Zoom out",
        "centre" to "Camera centre",
        "down2" to "Camera look down",
        "lensWide" to "Wide lens",
        "lensZoom" to "Zoom lens",
        "lensIr" to "Thermal lens",
        "nextLens" to "Next lens",
        "map" to "Map / camera swap",
        "guide" to "Controls guide",
        "pin" to "PinPoint",
        "wideZoom" to "Wide Angle/Zoom Camera",
        "gimbalCentreDown" to "Gimbal Recenter/Down",
        "evDown" to "Decrease EV",
        "evUp" to "Increase EV",
    )

    /** Default FlightHub 2 layout. */
    val KEYS_FH2 = mapOf(
        "pause" to "p",
        "resume" to "o",
        "stop" to " ",
        "home" to "h",
        "photo" to "f",
        "rec" to "r",
        "zin" to "]",
        "zout" to "[",
        "centre" to "k",
        "down2" to "j",
        "lensWide" to "1",
        "lensZoom" to "2",
        "lensIr" to "3",
        "nextLens" to "i",
        "map" to "m",
        "guide" to "?",
        "pin" to "t",
    )

    // --- Controller buttons (stored separately from the keyboard layouts so
    //     neither can leak into the other; action ids are stored per button) ---

    /** Control id to label. */
    val BUTTONS = linkedMapOf(
        "C1" to "C1",
        "C2" to "C2",
        "C3" to "C3",
        "5D_UP" to "5D up",
        "5D_DOWN" to "5D down",
        "5D_LEFT" to "5D left",
        "5D_RIGHT" to "5D right",
        "5D_PRESS" to "5D press",
    )

    /** Default button bindings. */
    val BUTTON_DEFAULTS: Map<String, String> = mapOf(
        "C1" to "wideZoom",
        "C2" to "map",
        "C3" to "",
        "5D_UP" to "gimbalCentreDown",
        "5D_DOWN" to "down2",
        "5D_LEFT" to "evDown",
        "5D_RIGHT" to "evUp",
        "5D_PRESS" to "down2",
    )

    /**
     * Bindings an earlier release used as defaults. A stored blob without the
     * p2defaults marker that still holds one of these keeps the current
     * default for that button instead.
     */
    val OLD_BUTTON_DEFAULTS: Map<String, String> = mapOf(
        "C1" to "nextLens",
        "C2" to "centre",
        "5D_UP" to "zin",
        "5D_DOWN" to "zout",
        "5D_LEFT" to "",
        "5D_RIGHT" to "",
        "5D_PRESS" to "down2",
    )

    /**
     * The DJI controller's OWN buttons and what they do. Never bound in these
     * cards; the guide only names them.
     */
    val DJI_OWN = listOf(
        "PAUSE" to "Pause: brake",
        "RTH" to "RTH (hold): home",
        "SHUTTER" to "Shutter: photo",
        "RECORD" to "Record: video",
        "RIGHT_DIAL" to "Right dial: zoom",
        "LEFT_DIAL" to "Left dial: tilt",
    )

    // --- Controller combos ---
    //
    // Two buttons held together, one action.

    /** A combo: two held buttons and the action they fire on release. */
    data class Combo(
        val first: String,
        /** The direction: a key of COMBO_SECONDS. */
        val second: String,
        val action: String,
    )

    /** The 8 combo slots: C1 or C2 held with the 5D up, down, left or
     *  right. Fixed shapes: picking means choosing pairs. */
    val COMBO_FIRSTS = listOf("C1", "C2")
    /**
     * The keys (UP, DN, L, R) are what Combo.second stores, and their order sets the slot order in
     * nextCombo.
     */
    val COMBO_SECONDS = linkedMapOf(
        "UP" to "5D_UP",
        "DN" to "5D_DOWN",
        "L" to "5D_LEFT",
        "R" to "5D_RIGHT",
    )

    /** C1 + 5D up and C1 + 5D down. Empty until mapped. */
    val COMBO_DEFAULTS = listOf(
        Combo("C1", "UP", ""),
        Combo("C1", "DN", ""),
    )

    /** The combo whose first button is in `held` and whose direction maps to
     *  the 5D control `fiveD`, or null. */
    fun comboFor(s: Setup, held: Set<String>, fiveD: String): Combo? =
        s.combos.firstOrNull {
            // With both C1 and C2 held, the first stored combo for that direction wins, so list
            // order decides ties.
            it.first in held && COMBO_SECONDS[it.second] == fiveD
        }

    /** Room for one more combo: the first free first/direction slot.
     *  Null when every slot is taken or MAX_COMBOS combos are stored. */
    fun nextCombo(s: Setup): Combo? {
        // Slots are tried in order C1 then C2, each with UP, DN, L, R. With the defaults (C1 UP,
        // C1 DN) the next one is C1 with L.
        val combo = COMBO_FIRSTS.flatMap { f ->
            COMBO_SECONDS.keys.map { d -> Combo(f, d, "") }
        }.firstOrNull { c -> s.combos.none { it.first == c.first && it.second == c.second } }
        // MAX_COMBOS equals the eight slots, so this check only matters if the stored list somehow
        // holds more than eight.
        return combo?.takeIf { s.combos.size < MAX_COMBOS }
    }

    /** True when `button` starts at least one combo that has an action bound. */
    fun waitsForRelease(s: Setup, button: String): Boolean =
        s.combos.any { it.first == button && it.action.isNotEmpty() }

    /** Most combos stored. */
    const val MAX_COMBOS = 8

    /**
     * keys is the active layout's map. For a custom it matches customs[layout], because bind and
     * select keep them together.
     */
    data class Setup(
        val layout: String = FH2,
        val keys: Map<String, String> = KEYS_FH2,
        val buttons: Map<String, String> = BUTTON_DEFAULTS,
        val guide: Boolean = true,
        val customs: Map<String, Map<String, String>> = emptyMap(),
        val combos: List<Combo> = COMBO_DEFAULTS,
    )

    /** Snap to a layout by name; unknown names fall back to the default. */
    fun select(s: Setup, name: String): Setup {
        /**
         * The layout always ends up either FH2 or a key of customs.
         */
        return if (name == FH2 || !s.customs.containsKey(name)) {
            s.copy(layout = FH2, keys = KEYS_FH2)
        } else {
            // getValue cannot throw here, because containsKey was checked above.
            s.copy(layout = name, keys = s.customs.getValue(name))
        }
    }

    /** Back to the built-in layout. */
    fun reset(s: Setup): Setup = s.copy(layout = FH2, keys = KEYS_FH2)

    /** Remove an own layout, snapping to the default when it was active. */
    fun deleteCustom(s: Setup, name: String): Setup {
        // A name that is not stored returns the same setup untouched.
        if (!s.customs.containsKey(name)) return s
        val customs = s.customs - name
        if (s.layout != name) return s.copy(customs = customs)
        return s.copy(layout = FH2, keys = KEYS_FH2, customs = customs)
    }

    /** Next free "My layout N". */
    private fun nextName(s: Setup): String {
        var i = 1
        // This takes the lowest free number. With "My layout 1" and "My layout 3" stored, it
        // returns "My layout 2".
        while (s.customs.containsKey("My layout $i")) i++
        return "My layout $i"
    }

    /** True when no new own layout can be stored. */
    fun full(s: Setup): Boolean = s.customs.size >= MAX_OWN

    /** The action bound to `key`, or "" when none: case-insensitive so caps
     *  lock never stops a shortcut. */
    fun actionFor(setup: Setup, key: String): String {
        if (key.isEmpty()) return ""
        // "P" becomes "p" and finds "pause"; multi-character names must match exactly.
        val want = if (key.length == 1) key.lowercase() else key
        return setup.keys.entries.firstOrNull {
            it.value.isNotEmpty() &&
                (if (it.value.length == 1) it.value.lowercase() else it.value) == want
        }?.key.orEmpty()
    }

    /**
     * Store one binding with conflict resolution: the key lands on its single
     * action and wherever it used to live becomes empty. Binding "" (a clear)
     * never strips anything.
     *
     * Capturing on the built-in layout forks a new custom (or does nothing
     * when the own list is full).
     */
    fun bind(setup: Setup, action: String, key: String): Setup {
        // Single characters are stored in lower case, so "P" and "p" are the same binding. Longer
        // names like "ArrowUp" are kept exact.
        val store = if (key.length == 1) key.lowercase() else key
        val next = setup.keys.toMutableMap()
        // This reads the original map while writing next, so clearing entries cannot disturb the
        // loop. A key "" never matches here because empty bindings are skipped.
        for ((id, bound) in setup.keys) {
            if (id == action || bound.isEmpty()) continue
            val b = if (bound.length == 1) bound.lowercase() else bound
            if (b == store) next[id] = ""
        }
        next[action] = store
        // The active map is not stored under its own name (the built-in, or a name not in
        // customs), so the edit must go into a new custom.
        val forking = setup.layout == FH2 || !setup.customs.containsKey(setup.layout)
        // When full, the whole binding is dropped and the setup is returned unchanged.
        if (forking && full(setup)) return setup
        val name = if (forking) nextName(setup) else setup.layout
        // keys and the stored custom get the same map, keeping the active layout and its saved
        // copy in step.
        return setup.copy(layout = name, keys = next, customs = setup.customs + (name to next))
    }

    /** Key label for display: "-" for none, Space, single characters in
     *  upper case, anything else as is. */
    fun keyName(k: String): String = when {
        k == "" -> "-"
        k == " " -> "Space"
        // Only letters change case; "?" stays "?".
        k.length == 1 -> k.uppercase()
        else -> k
    }

    /** Snapshot of everything the guide needs, so the card only ever
     *  advertises what works right now. */
    data class Now(
        val routeRunning: Boolean,
        val paused: Boolean,
        val connected: Boolean,
        val lenses: Set<String>,
        val zoom: Boolean,
        val keyboard: Boolean,
        // The controller's DJI model name and stick mode label, or null
        val rcType: String?,
        val stickMode: String?,
    )

    /**
     * from tags the source section: "stick", "dji", "button" or "key".
     */
    data class Chip(val key: String, val what: String, val from: String)

    // --- Stick modes ---
    //
    // Informational only: there is nothing to bind, so stick modes are not
    // part of the layouts or any export.

    /** Stick mode number from the DJI stick mode label, null when unknown. */
    fun stickMode(dji: String?): Int? = when (dji) {
        "CH" -> 3
        "JP" -> 1
        "USA" -> 2
        else -> null
    }

    /** One line per stick for a mode. Empty for a mode we have no model
     *  for rather than a wrong card. */
    fun sticks(mode: Int?): List<String> = when (mode) {
        1 -> listOf(
            "Left stick: fwd / back, turn",
            "Right stick: up / down, sideways",
        )
        2 -> listOf(
            "Left stick: up / down, turn",
            "Right stick: fwd / back, sideways",
        )
        3 -> listOf(
            "Left stick: fwd / back, sideways",
            "Right stick: up / down, turn",
        )
        else -> emptyList()
    }

    /**
     * A friendly controller name derived from DJI's model code. The known few
     * get their exact product names; any other code is worded by rule, so a
     * model this build has never seen still names itself. Null for a null code.
     */
    fun controllerName(dji: String?): String? {
        // Unknown codes are split on "_" and each word capitalised, so "ABC_DEF_RC" becomes "Abc
        // Def Rc".
        if (dji == null) return null
        return when (dji) {
            "DJI_RC_PRO" -> "DJI RC Pro"
            "M300_RTK_RC" -> "DJI Smart Controller Enterprise"
            "SMART_CONTROLLER" -> "DJI Smart Controller"
            "RC331" -> "DJI RC 2"
            "DJI_RC_N2" -> "DJI RC-N2"
            "DJI_RC_N1_M", "DJI_RC_N1_P", "DJI_RC_N1_S" -> "DJI RC-N1"
            // unknown: word it ourselves rather than show machine text
            else -> dji.split('_').joinToString(" ") { w ->
                w.lowercase().replaceFirstChar { it.uppercase() }
            }
        }
    }

    /**
     * The sections the guide shows, top to bottom: sticks, DJI's own
     * controller buttons, the user's controller bindings, then the keyboard
     * shortcuts. A section whose source is absent is empty, so the card
     * simply omits it.
     */
    fun guide(setup: Setup, now: Now): List<Chip> {
        val chips = mutableListOf<Chip>()
        // Controller sections only while a controller is in use
        if (now.rcType != null) {
            // An unknown stick mode label gives no stick lines, so that section is left out.
            for (line in sticks(stickMode(now.stickMode))) {
                // "Left stick: fwd / back, turn" gives key "Left stick" and what "fwd / back,
                // turn".
                chips.add(Chip(line.substringBefore(':'), line.substringAfter(": "), "stick"))
            }
            // DJI's own bindings, named so the guide never hides them
            for ((_, v) in DJI_OWN) {
                // "RTH (hold): home" gives key "RTH (hold)" and what "home".
                chips.add(Chip(v.substringBefore(':'), v.substringAfter(": "), "dji"))
            }
            // Buttons restored from a blob start as a copy of BUTTON_DEFAULTS, so they keep the
            // default order.
            for ((id, action) in setup.buttons) {
                if (action.isEmpty() || !guideUsable(now, action)) continue
                // Without a label, the raw id or action is shown instead.
                chips.add(Chip(BUTTONS[id] ?: id, LABELS[action] ?: action, "button"))
            }
        }
        // The keyboard section is independent of the controller; both can show at once.
        if (now.keyboard) {
            for ((action, key) in setup.keys) {
                if (key.isEmpty()) continue
                if (!guideUsable(now, action)) continue
                chips.add(Chip(keyName(key), LABELS[action] ?: action, "key"))
            }
        }
        return chips
    }

    /** Usability per action: unreachable hardware and flight-gated
     *  commands never reach either card. */
    private fun guideUsable(now: Now, action: String): Boolean = when (action) {
        "pause" -> now.routeRunning && !now.paused
        "resume" -> now.paused
        "stop" -> now.routeRunning
        "home", "centre", "down2", "photo", "rec", "gimbalCentreDown", "evUp", "evDown" -> now.connected
        "lensWide", "lensZoom" -> now.connected && now.lenses.contains(action.removePrefix("lens").uppercase())
        "nextLens" -> now.connected && now.lenses.size > 1
        "zin", "zout" -> now.connected && now.zoom
        "lensIr" -> now.connected && now.lenses.contains("IR")
        "wideZoom" -> now.connected && now.lenses.contains("WIDE") && now.lenses.contains("ZOOM")
        else -> true // map, guide, pin: always reachable
    }

    /**
     * The active keys are not written; on restore they come from the layout name via select.
     */
    fun toJson(s: Setup): String {
        val customs = JSONObject()
        for ((name, keys) in s.customs) customs.put(name, JSONObject(keys))
        val combos = JSONArray()
        for (c in s.combos) combos.put(
            JSONObject().put("first", c.first).put("second", c.second).put("action", c.action),
        )
        // Schema 2; p2defaults marks that the buttons hold the current defaults
        return JSONObject()
            .put("v", 2)
            .put("p2defaults", true)
            .put("layout", s.layout)
            .put("guide", s.guide)
            .put("combos", combos)
            .put("buttons", JSONObject(s.buttons))
            .put("customs", customs)
            .toString()
    }

    /**
     * Restore from the blob. Schema 1 (single custom "keys") migrates to one
     * own layout named "My layout 1", so existing users keep their work.
     * Anything unreadable falls back to the default.
     */
    fun fromJson(raw: String?): Setup {
        if (raw.isNullOrBlank()) return Setup()
        return try {
            val o = JSONObject(raw)
            val customs = linkedMapOf<String, Map<String, String>>()
            val cs = o.optJSONObject("customs")
            // Blank names, names over 40 characters and "fh2" are dropped, so no custom can shadow
            // the built-in. Missing actions become "" (unbound), not the built-in key.
            cs?.keys()?.forEach { name ->
                if (name.isBlank() || name.length > 40 || name == FH2) return@forEach
                val layout = cs.optJSONObject(name) ?: return@forEach
                // only the built-in layout's actions survive, each value cut
                // to 12 characters
                customs[name] = KEYS_FH2.keys.associateWith { id ->
                    if (layout.has(id)) layout.optString(id).take(12) else ""
                }
            }
            // Buttons start from the defaults; stored bindings override them.
            // Blobs without p2defaults keep the new default where they still
            // hold the exact old shipped one, so deliberate bindings survive.
            val buttons = BUTTON_DEFAULTS.toMutableMap()
            val bt = o.optJSONObject("buttons")
            // Only known control ids are read; any other id in the blob is dropped.
            if (bt != null) for (id in BUTTONS.keys) {
                if (!bt.has(id)) continue
                var value = bt.optString(id)
                // Without the marker, a value equal to the old shipped default is skipped, so the
                // current default stands. For example, a stored C1 "nextLens" leaves C1 on
                // "wideZoom". C3 has no old default, so it is never skipped.
                if (!o.optBoolean("p2defaults") && OLD_BUTTON_DEFAULTS[id] == value) continue
                // unknown action ids become empty
                if (value.isNotEmpty() && !LABELS.containsKey(value)) value = ""
                buttons[id] = value
            }
            // Schema 1 to 2: the old custom "keys" becomes "My layout 1".
            if (o.optInt("v", 1) < 2) {
                val keysObj = o.optJSONObject("keys")
                // Unlike customs, a schema 1 action that is missing takes its built-in key.
                val migrated = keysObj?.let { k ->
                    KEYS_FH2.keys.associateWith { id ->
                        if (k.has(id)) k.optString(id).take(12) else KEYS_FH2.getValue(id)
                    }
                }
                // An old layout identical to the built-in creates no custom. Schema 1 returns
                // here, so combos are always the defaults.
                return if (migrated == null || migrated == KEYS_FH2) {
                    Setup(buttons = buttons, guide = o.optBoolean("guide", true))
                } else {
                    Setup(
                        layout = "My layout 1",
                        keys = migrated,
                        buttons = buttons,
                        guide = o.optBoolean("guide", true),
                        customs = mapOf("My layout 1" to migrated),
                    )
                }
            }
            // A missing array gives the defaults, but an empty array stays empty. Entries with an
            // unknown first button or direction are dropped, and a repeated slot keeps its first
            // entry. "C1"+"UP" is a safe key because both firsts are two characters.
            val combos = o.optJSONArray("combos")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { c ->
                    val first = c.optString("first")
                    val second = c.optString("second")
                    if (first !in COMBO_FIRSTS || second !in COMBO_SECONDS) return@mapNotNull null
                    // an action the app does not know becomes empty
                    var action = c.optString("action")
                    if (action.isNotEmpty() && !LABELS.containsKey(action)) action = ""
                    Combo(first, second, action)
                }.distinctBy { it.first + it.second }.take(MAX_COMBOS)
            } ?: COMBO_DEFAULTS
            // Stored keys come back only through customs. A missing or unknown layout name falls
            // to the built-in.
            select(
                Setup(
                    keys = KEYS_FH2,
                    buttons = buttons,
                    guide = o.optBoolean("guide", true),
                    customs = customs,
                    combos = combos,
                ),
                o.optString("layout", FH2),
            )
        } catch (e: Exception) {
            // Any parse failure drops the whole blob, buttons and combos included.
            Setup()
        }
    }
}
