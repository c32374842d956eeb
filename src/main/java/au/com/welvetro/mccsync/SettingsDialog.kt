/*
 * Builds a full-screen settings sheet with a scrolling strip of page tabs on the left and the
 * chosen page on the right. Tapping a tab retitles the sheet, recolours the tabs, clears the body
 * and has a new SettingsPages fill it. Each page reads current values from the Aircraft held by
 * the App. Each write goes back through a callback from said, which posts to the main thread and
 * then either toasts a refusal or calls changed and rebuilds the named page. The NTRIP login
 * dialog checks its fields with NtripRules, stores them through NtripVault and can then start
 * network RTK. The delete confirmation uses SettingsDialogDeleteWatcher to enable its button.
 */
package au.com.welvetro.mccsync

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

// The NTRIP login dialog: the password field is cleared on save and on dismiss,
// and the dialog window is kept out of screenshots.
internal fun ntripDialog(ctx: Context, after: () -> Unit): Unit {
  // Screen density turns dp into pixels; for example, 20dp at a density of 2.0 gives 40px of side
  // padding.
  val d: Float = ctx.getResources().getDisplayMetrics().density
  val form: LinearLayout = LinearLayout(ctx)
  form.setOrientation(LinearLayout.VERTICAL)
  form.setPadding((20f * d).toInt(), (8f * d).toInt(), (20f * d).toInt(), 0)
  val caster: EditText = ntripField(ctx, form, "Caster address (caster.example.com)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
  val port: EditText = ntripField(ctx, form, "Port (2101)", InputType.TYPE_CLASS_NUMBER)
  val mount: EditText = ntripField(ctx, form, "Mount point", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
  val user: EditText = ntripField(ctx, form, "User name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
  val pass: EditText = ntripField(ctx, form, "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
  pass.setLongClickable(false)
  // Both buttons get null listeners here. The real Save handler is attached to the button after
  // the dialog is shown, and it replaces the default click handling, so the dialog only closes
  // when the handler dismisses it.
  val dlg: AlertDialog = AlertDialog.Builder(ctx).setTitle("NTRIP login").setView(form).setPositiveButton("Save", null as DialogInterface.OnClickListener?).setNegativeButton("Cancel", null as DialogInterface.OnClickListener?).create()
  // getButton only returns the button once the dialog exists on screen, so the handler is attached
  // inside the show listener.
  dlg.setOnShowListener { _ ->
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      // NtripRules.check answers with either a login or a reason. A null login means the input was
      // refused and the second value explains why.
      val r: Pair<NtripLogin?, String?> = NtripRules.check(caster.getText().toString(), port.getText().toString(), mount.getText().toString(), user.getText().toString(), pass.getText().toString())
      val login: NtripLogin? = r.first
      val reason: String = r.second.orEmpty()
      // A refused login returns without dismissing, so the dialog stays open with the entered
      // values kept for correction.
      if (login == null) {
        Toast.makeText(ctx, reason, Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      // The result of the save picks the toast text and decides whether after runs.
      val sealed: Boolean = NtripVault.save(ctx, login)
      // The password text is cleared after every save attempt, whether or not it was stored.
      pass.getText().clear()
      Toast.makeText(ctx, if (sealed) "Saved on this controller" else "This controller couldn't keep it safely, so it wasn't saved.", Toast.LENGTH_LONG).show()
      dlg.dismiss()
      // after runs only when the login was stored; the Network RTK page passes a callback that
      // rebuilds the page and starts RTK.
      if (sealed) after()
    }
  }
  // The dismiss listener also fires for Cancel, back and the Save path, so the password is cleared
  // however the dialog closes.
  dlg.setOnDismissListener { _ ->
    pass.getText().clear()
  }
  val w: Window? = dlg.getWindow()
  // FLAG_SECURE is set on the window before it is shown.
  if (w != null) w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
  Fullscreen.showDialog(dlg)
}

// Adds a single-line field to the form, kept out of autofill.
private fun ntripField(ctx: Context, parent: LinearLayout, hintText: String, kind: Int): EditText {
  val e: EditText = EditText(ctx)
  e.setHint(hintText)
  // Single-line first: setSingleLine sets its own text transformation, which would replace a password's masking.
  e.setSingleLine(true)
  e.setInputType(kind)
  // The autofill flag only exists from API 26 (Android O); older versions just skip this step.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
  parent.addView(e)
  return e
}


/**
 * Home's settings sheet: a strip of pages on the left, the chosen page on the right. Each page is
 * built from its own pieces and talks to the aircraft the app holds; [changed] fires after any
 * setting is changed. [fromHome] is true from home, the sheet's only opener; the pages are the same.
 */
object SettingsDialog {
  /** The pages, in the strip's order. */
  val PAGES: List<String> = listOf("Units", "Controller", "Stick calibration", "Aircraft", "Sensors", "Return to Home",
    "Flight limits", "Obstacle sensing", "LEDs and gimbal", "Image Transmission", "Network RTK")

  /**
   * controller and stickMode are passed unchanged into each SettingsPages, and changed is called
   * after a setting is accepted.
   */
  fun show(a: Activity, controller: String?, stickMode: Int?, fromHome: Boolean, changed: () -> Unit) {
    val dark: Boolean = HelmTheme.dark
    val d: Float = a.resources.displayMetrics.density
    val air: Aircraft = (a.applicationContext as App).aircraft
    // The dialog uses a full-screen theme with no title bar, so the sheet covers the whole screen.
    val dlg = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val root = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setBackgroundColor(SettingsWords.panel(dark, true)) }
    val strip = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(SettingsWords.strip(dark)) }
    val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding((16 * d).toInt(), (8 * d).toInt(), (16 * d).toInt(), (16 * d).toInt()) }
    val scroll = ScrollView(a).apply { addView(body) }
    val title = TextView(a).apply { textSize = 18f; setTextColor(HelmTheme.ink); setTypeface(typeface, Typeface.BOLD) }
    val close = Button(a).apply { text = SettingsWords.CLOSE; contentDescription = "Close"; setOnClickListener { dlg.dismiss() } }
    val head = LinearLayout(a).apply {
      gravity = Gravity.CENTER_VERTICAL; setPadding((16 * d).toInt(), 0, 0, 0)
      addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(close)
    }
    val right = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL
      addView(head)
      // The divider is 1dp tall with a minimum of 1px; at a density of 0.75, 1dp truncates to 0
      // and is raised to 1.
      addView(View(a).apply { setBackgroundColor(SettingsWords.divider(dark)) }, LinearLayout.LayoutParams(-1, (1 * d).toInt().coerceAtLeast(1)))
      // A height of 0 with weight 1 makes the page scroll fill whatever height is left below the
      // header and divider.
      addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    val pages = PAGES
    val tabs = ArrayList<TextView>()
    // Each call makes a new SettingsPages, so per-page state such as gainMode resets when another
    // tab is chosen.
    fun open(name: String) {
      title.text = name
      // The selected tab is found by comparing its text with the page name. That tab gets the
      // accent colour and the rest get the muted colour.
      tabs.forEach { it.setTextColor(if (it.text == name) 0xFFF5217F.toInt() else HelmTheme.muted) }
      body.removeAllViews()
      SettingsPages(a, air, body, controller, stickMode, changed).fill(name)
    }
    for (p in pages) {
      val t = TextView(a).apply {
        // The tag "settings-page-" plus the page name lets each tab view be found by tag.
        text = p; textSize = 14f; tag = "settings-page-$p"
        setPadding((14 * d).toInt(), (12 * d).toInt(), (14 * d).toInt(), (12 * d).toInt())
        setOnClickListener { open(p) }
      }
      tabs += t; strip.addView(t)
    }
    // The tab strip is 170dp wide inside its own ScrollView, so a long page list scrolls apart
    // from the page body.
    root.addView(ScrollView(a).apply { addView(strip) }, LinearLayout.LayoutParams((170 * d).toInt(), -1))
    root.addView(right, LinearLayout.LayoutParams(0, -1, 1f))
    dlg.setContentView(root)
    // The first page, Units, is filled before the dialog is shown.
    open(pages[0])
    Fullscreen.showDialog(dlg)
  }
}

/** The sheet's pages, each filling [box] from its own pieces. */
private class SettingsPages(
  val a: Activity, val air: Aircraft, val box: LinearLayout,
  val controller: String?, val stickMode: Int?, val changed: () -> Unit,
) {
  val d: Float = a.resources.displayMetrics.density
  val ink: Int = HelmTheme.ink
  val muted: Int = HelmTheme.muted
  /**
   * A main-looper Handler; aircraft callbacks are posted through it so that views are only touched
   * on the UI thread.
   */
  val main = android.os.Handler(android.os.Looper.getMainLooper())
  fun px(v: Int): Int = (v * d).toInt()

  /**
   * A page name not listed here adds nothing, leaving the body empty.
   */
  fun fill(page: String) {
    when (page) {
      "Units" -> units()
      "Controller" -> controls()
      "Stick calibration" -> box.addView(RcCalibration.page(a, RcCalibration.Session(air)))
      "Aircraft" -> aircraft()
      "Sensors" -> sensors()
      "Return to Home" -> rth()
      "Flight limits" -> limits()
      "Obstacle sensing" -> sensing()
      "LEDs and gimbal" -> ledsGimbal()
      "Image Transmission" -> hd()
      "Network RTK" -> rtk()
    }
  }

  /**
   * Rebuilds the page on the same instance, so gainMode survives a rebuild.
   */
  fun again(page: String) { box.removeAllViews(); fill(page) }

  /** An aircraft answer: a refusal is shown, a change is passed on. */
  fun said(page: String?): (String?) -> Unit = { err -> main.post {
    if (err != null) Toast.makeText(a, err, Toast.LENGTH_LONG).show() else { changed(); if (page != null) again(page) }
  } }

  fun text(t: String, size: Float = 14f, colour: Int = muted): TextView = TextView(a).apply {
    text = t; textSize = size; setTextColor(colour); setPadding(0, px(6), 0, px(4))
  }
  fun head(t: String) = box.addView(text(t, 15f, ink).apply { setTypeface(typeface, Typeface.BOLD); setPadding(0, px(14), 0, px(4)) })
  /**
   * The label takes all spare width through weight 1, and the control sits at its right at width
   * w.
   */
  fun row(label: String, v: View, w: Int = ViewGroup.LayoutParams.WRAP_CONTENT) = box.addView(LinearLayout(a).apply {
    gravity = Gravity.CENTER_VERTICAL
    addView(text(label, 14f, ink), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    addView(v, LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT))
  })
  fun button(t: String, primary: Boolean = false, go: () -> Unit): Button = Button(a).apply {
    text = t; textSize = 14f; isAllCaps = false
    CockpitUi.style(this, if (primary) CockpitUi.Kind.PRIMARY else CockpitUi.Kind.SECONDARY, d)
    setOnClickListener { go() }
  }
  /**
   * Each option is an equal-width button. The option whose key equals now is styled primary; for
   * example, with now "OFF", only the OFF button stands out.
   */
  fun choices(label: String, opts: List<Pair<String, String>>, now: String?, pick: (String) -> Unit) {
    box.addView(text(label, 14f, ink))
    box.addView(LinearLayout(a).apply {
      for ((k, l) in opts) addView(button(l, k == now) { pick(k) }, LinearLayout.LayoutParams(0, px(40), 1f).apply { marginEnd = px(4) })
    })
  }
  /** A one-knob P2Slider with its value beside the label, written by [shownAs]; set on release. */
  fun slider(label: String, range: IntRange?, now: Int?, unit: String, shownAs: (Int) -> String = { "$it" }, set: (Int) -> Unit) {
    // With no range, the setting is shown as a plain text line with no slider, for example "Max
    // altitude: -- m" when the value is also unknown.
    val r = range ?: return box.addView(text("$label: ${now?.let(shownAs) ?: "--"} $unit"))
    val shown = text("$label: ${now?.let(shownAs) ?: "--"} $unit", 14f, ink)
    box.addView(shown)
    // The knob starts at now, or at the range start when now is null, clamped into the range; for
    // example, now 60 in 15..50 starts at 50. The live callback only updates the label during a
    // drag, and set runs on release.
    box.addView(P2Slider(a, d, r.first, r.last, intArrayOf((now ?: r.first).coerceIn(r.first, r.last)), intArrayOf(0xFFF0961E.toInt()),
      live = { shown.text = "$label: ${shownAs(it[0])} $unit" }) { set(it[0]) }, LinearLayout.LayoutParams(-1, px(32)))
  }
  /** A height or distance slider in metres, shown in the instrument units. */
  fun height(label: String, range: IntRange?, now: Int?, set: (Int) -> Unit) =
    slider(label, range, now, ChecklistUnits.heightUnit(), { ChecklistUnits.limitText(it) }, set)
  fun distance(label: String, range: IntRange?, now: Int?, set: (Int) -> Unit) =
    slider(label, range, now, ChecklistUnits.distUnit().second, { ChecklistUnits.distText(it) }, set)
  /**
   * A null state is shown as off.
   */
  fun toggle(label: String, on: Boolean?, set: (Boolean) -> Unit) = row(label, P2Toggle(a, d, on == true, set))

  fun units() {
    val store = (a.applicationContext as App).store
    // After a theme pick, the theme is resolved again and the page is rebuilt, so the page's
    // colours follow the new mode.
    choices("Theme", HelmTheme.MODES, HelmTheme.mode(a)) { m -> HelmTheme.setMode(a, m); HelmTheme.resolve(a); changed(); again("Units") }
    head(SettingsWords.MAP_UNITS)
    // A map unit pick is merged by UnitsRules.pick with the synced and local choices, and the
    // result is stored as the local set.
    UnitsSettings.addRows(a, box, true, Units.kinds(), ink, {}, { k ->
      UnitsSettings.pickDialog(a, k, Units.kind(k)) { v ->
        store.setLocalEach(UnitsRules.pick(Units.mode, store.syncedEach(), store.localEach(), k, v)); changed(); again("Units")
      }
    }, direction = Units.direction, pickDirection = {
      UnitsSettings.directionDialog(a, Units.direction) { v -> store.setDirection(v); changed(); again("Units") }
    })
    head(SettingsWords.INSTRUMENT_UNITS)
    UnitsSettings.addRows(a, box, true, InstrumentUnits.kinds(), ink, {}, { k ->
      UnitsSettings.pickDialog(a, k, InstrumentUnits.kind(k), InstrumentUnits.choices(k)) { v ->
        InstrumentUnits.set(a, k, v); changed(); again("Units")
      }
    }, rows = InstrumentUnits.KINDS, tagPrefix = "instrument")
  }

  fun controls() {
    if (controller != null) head(controller)
    // A null stick mode is shown as mode 2.
    box.addView(StickModes.page(a, stickMode ?: 2, ink, muted, d) { m -> air.setStickMode(m, said(null)) })
    head("Gain and Expo")
    // Choosing a flight mode only changes which mode's values are shown; nothing is sent to the
    // aircraft.
    choices("Flight mode", GainExpoRules.MODES, gainMode) { m -> gainMode = m; again("Controller") }
    val ge = air.gainExpo(gainMode)
    // The page stops here when the aircraft gives no gain and expo, so no rows are added.
    if (ge == null) { box.addView(text("The aircraft doesn't report its gain and expo.")); return }
    // The curve receives only expo rows that have a value, keyed by row id.
    box.addView(ExpoCurveView(a, ge.expo.mapNotNull { r -> r.value?.let { r.id to it } }.toMap()))
    // The label falls back to the raw row id when GainExpoRules has no name for it.
    for (r in ge.rows) gainRow(GainExpoRules.ROWS[r.id] ?: r.id, r, false)
    for (r in ge.expo) gainRow(GainExpoRules.EXPO[r.id] ?: r.id, r, true)
  }

  /** The flight mode whose gain and expo show. */
  var gainMode: String = GainExpoRules.MODES[0].first

  /** A gain or expo row: its value and range; stepped only while the gain and expo family is on. */
  fun gainRow(label: String, r: GainRow, expo: Boolean) = row(label, LinearLayout(a).apply {
    gravity = Gravity.CENTER_VERTICAL
    // When GainExpoRules.step returns null, the press sends nothing; otherwise the new value is
    // sent for the current gainMode.
    fun step(t: String, dir: Int) = addView(button(t) { GainExpoRules.step(r, dir, expo)?.let { air.setGain(gainMode, r.id, it, said("Controller")) } })
    // The minus and plus buttons are only added when Proven.GAIN_EXPO_SET is on; otherwise the row
    // shows the value and range alone.
    if (Proven.GAIN_EXPO_SET) step("\u2212", -1)
    addView(text((if (expo) GainExpoRules.expoShown(r.value) else GainExpoRules.shown(r.value)) +
      (GainExpoRules.range(r, expo)?.let { "  ($it)" } ?: ""), 14f, ink))
    if (Proven.GAIN_EXPO_SET) step("+", 1)
  })

  fun aircraft() {
    head(ImuCalRules.TITLE)
    box.addView(button(ImuCalRules.CALIBRATE, true) { ImuCalibration.show(a, air) })
    head("Compass calibration")
    // Shows an empty line when the aircraft reports no settings.
    box.addView(text(air.p2Settings()?.compassCalibration ?: ""))
    box.addView(LinearLayout(a).apply {
      addView(button("Start") { air.startCompassCalibration(said("Aircraft")) })
      addView(button("Stop") { air.stopCompassCalibration(said("Aircraft")) })
    })
    head(DeviceNameRules.TITLE)
    val name = EditText(a).apply { setText(air.aircraftName() ?: ""); setSingleLine(true); setTextColor(ink) }
    box.addView(name)
    box.addView(button("Save") {
      val n = name.text.toString()
      // DeviceNameRules.problem gives a reason for a refused name and null for an accepted one;
      // only an accepted name is sent.
      val why = DeviceNameRules.problem(n)
      if (why != null) Toast.makeText(a, why, Toast.LENGTH_LONG).show()
      else air.setAircraftName(n) { err -> main.post { Toast.makeText(a, if (err == null) DeviceNameRules.SAVED else DeviceNameRules.FAILED, Toast.LENGTH_LONG).show() } }
    })
    head("LTE")
    val lte = air.lte()
    box.addView(text(if (lte == null) "No LTE dongle reported." else "Aircraft dongle: ${lte.aircraftDongle}, controller dongle: ${lte.rcDongle}"))
    // said(null) means an accepted LTE change calls changed without rebuilding the page.
    toggle("Enhanced transmission", lte?.on) { on -> air.setLte(on, said(null)) }
    head("Flight controller")
    val p2 = air.p2Settings()
    // The multiple flight modes toggle only appears when Proven.MULTI_FLIGHT_MODES is on.
    if (Proven.MULTI_FLIGHT_MODES) toggle("Multiple flight modes", p2?.multipleFlightModes) { on -> air.setMultipleFlightModes(on, said("Aircraft")) }
    toggle("Coordinated turn", p2?.coordinatedTurn) { on -> air.setCoordinatedTurn(on, said("Aircraft")) }
  }

  fun sensors() {
    // read is a lambda, so each SensorView can fetch fresh status itself. An empty status stands
    // in when the aircraft reports none.
    val read = { air.sensorStatus() ?: SensorStatus(emptyList(), emptyList(), null, null) }
    head("IMU"); box.addView(SensorView(a, read, false, ink, muted))
    head("Compass"); box.addView(SensorView(a, read, true, ink, muted))
  }

  fun rth() {
    // The current path mode is turned into one of the two choice words, which serve as both key
    // and label for the buttons.
    val now = RthWords.choice(air.rthPathMode())
    choices(RthWords.TITLE, listOf(RthWords.OPTIMAL to RthWords.OPTIMAL, RthWords.PRESET to RthWords.PRESET), now) { c ->
      air.setRthPathMode(RthWords.mode(c), said("Return to Home"))
    }
    box.addView(LinearLayout(a).apply { gravity = Gravity.CENTER; addView(RthModePicture(a, now == RthWords.OPTIMAL)); addView(RthRoutePicture(a)) })
    // The description shown matches the highlighted choice: the optimal text for OPTIMAL, and the
    // preset text otherwise.
    box.addView(text(if (now == RthWords.OPTIMAL) RthWords.OPTIMAL_DES else RthWords.PRESET_DES))
    val st = air.state()
    height("RTH altitude", st.returnHomeHeightRange, st.returnHomeHeight) { m -> air.setReturnHomeHeight(m, said("Return to Home")) }
  }

  fun limits() {
    val l = air.flightLimits()
    height("Max altitude", l?.maxAltRange, l?.maxAlt) { m -> air.setMaxAltitude(m, said("Flight limits")) }
    toggle("Distance limit", l?.distOn) { on -> air.setDistanceLimitOn(on, said("Flight limits")) }
    distance("Max distance", l?.maxDistRange, l?.maxDist) { m -> air.setMaxDistance(m, said("Flight limits")) }
    head("Battery")
    val b = air.batterySettings()
    val pct = air.state().batteryPercent
    // The battery line turns red when BatteryRules.red judges the current percentage against the
    // low warning level.
    box.addView(text("Battery ${pct ?: "--"}%", 14f, if (BatteryRules.red(pct, b?.lowPct)) BatteryRules.RED else ink))
    // These sliders use fixed ranges in the code, not ranges reported by the aircraft.
    slider("Low battery warning", 15..50, b?.lowPct, "%") { v -> air.setLowBattery(v, said("Flight limits")) }
    slider("Critical battery warning", 10..45, b?.seriousPct, "%") { v -> air.setSeriousLowBattery(v, said("Flight limits")) }
    toggle("Smart RTH", b?.smartRth) { on -> air.setSmartRth(on, said(null)) }
    slider("Battery self-discharge", 1..10, b?.dischargeDays, "days") { v -> air.setSelfDischargeDays(v, said("Flight limits")) }
  }

  fun sensing() {
    // The page is filled only when the aircraft answers, posted to the main thread, so it is empty
    // until then.
    air.sensing { s -> main.post {
      // The answer is dropped if the box already has views, for example when another page was
      // opened in the meantime or an earlier answer filled it.
      if (box.childCount > 0) return@post
      val types = PerceptionRules.avoidanceTypes(air.state().modelName)
      choices("Obstacle avoidance", PerceptionRules.avoidanceChoices(types), s?.avoidance?.type) { t -> air.setAvoidance(t, said("Obstacle sensing")) }
      PerceptionRules.avoidLine(s?.avoidance?.type)?.let { box.addView(text(it)) }
      toggle("Vision positioning", s?.visionPositioning) { on -> air.setVisionPositioning(on, said(null)) }
      toggle("Precision landing", s?.precisionLanding) { on -> air.setPrecisionLanding(on, said(null)) }
      toggle("Landing protection", air.p2Settings()?.landingProtection) { on -> air.setLandingProtection(on, said(null)) }
      // The first child is remembered so the later distance answer can tell whether this page is
      // still the one shown.
      val top: View? = box.getChildAt(0)
      air.alertDistances { m -> main.post {
        // The identity check drops the distances when the page was cleared or replaced before they
        // arrived.
        if (box.getChildAt(0) !== top) return@post
        // Distances are truncated to whole metres for the slider, for example 7.6 becomes 7, and
        // the chosen value is sent back as a Double.
        for ((dir, v) in m) slider("Warning distance $dir", 1..20, v.toInt(), "m") { x -> air.setAlertDistance(dir, x.toDouble(), said(null)) }
      } }
    } }
  }

  fun ledsGimbal() {
    head(LedWords.TITLE)
    val bl = air.beacon()
    toggle(LedWords.BEACON, bl?.beacon) { on -> air.setBeacon(on, said(null)) }
    choices(LedWords.BOTTOM, LedWords.BOTTOM_MODES, bl?.bottom) { m ->
      if (m == "OFF") Toast.makeText(a, LedWords.BOTTOM_OFF_TIP, Toast.LENGTH_LONG).show()
      air.setAuxLight(false, m, said("LEDs and gimbal"))
    }
    head("Gimbal")
    val g = air.gimbalSettings()
    slider(GimbalWords.SMOOTH, GimbalWords.SMOOTH_RANGE, g?.smooth, "") { v -> air.setGimbalSmooth(v, said(null)) }
    slider(GimbalWords.SPEED, GimbalWords.SPEED_RANGE, g?.maxSpeed, "") { v -> air.setGimbalMaxSpeed(v, said(null)) }
    head(GimbalWords.ADJUST)
    for ((k, l) in GimbalWords.AXES) box.addView(LinearLayout(a).apply {
      gravity = Gravity.CENTER_VERTICAL
      // Each axis shows its own value: ROLL uses roll, PITCH uses pitch, and any other key uses
      // yaw.
      addView(text("$l: ${GimbalWords.shown(k, if (k == "ROLL") g?.roll else if (k == "PITCH") g?.pitch else g?.yaw)}", 14f, ink),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      // Each arrow sends its direction times GimbalWords.STEP as a fine-tune step for that axis.
      for ((arrow, dir) in GimbalWords.arrows(k)) addView(button(arrow) { air.fineTuneGimbal(k, dir * GimbalWords.STEP, said("LEDs and gimbal")) })
    })
    box.addView(LinearLayout(a).apply {
      addView(button(GimbalWords.RESET) { air.resetGimbal(said(null)) })
      addView(button(GimbalWords.CALIBRATE) { air.calibrateGimbal(said(null)) })
    })
  }

  fun hd() {
    // The chart gets a lambda so it can read the chart data again. Channel picking is passed in
    // only when Proven.HD_CHANNEL_PICK is on; otherwise the chart gets null.
    box.addView(InterferenceChart(a, { air.hdChart() }, ink, muted, if (Proven.HD_CHANNEL_PICK) { p -> air.setFrequencyPoint(p, said(null)) } else null))
    val c = air.hdChart()
    // Missing parts are dropped by listOfNotNull, and the rest are joined with three spaces.
    box.addView(text(listOfNotNull(HdWords.channelMode(c?.channelMode)?.let { "${HdWords.CHANNEL_MODE}: $it" },
      HdWords.bandwidth(c?.bandwidth), HdWords.signal(c?.linkQ)?.let { "${HdWords.SIGNAL}: $it" }).joinToString("   ")))
    box.addView(text(HdWords.TIP))
  }

  fun rtk() {
    val saved = NtripVault.label(a)
    box.addView(text(saved ?: "No NTRIP login is saved on this controller."))
    // After a successful save, the page is rebuilt to show the new label and network RTK is
    // started.
    box.addView(button("NTRIP login") { ntripDialog(a) { again("Network RTK"); startRtk() } })
    // The start and forget buttons appear only when a login is stored.
    if (NtripVault.saved(a)) {
      box.addView(button("Start network RTK", true) { startRtk() })
      box.addView(button("Forget the login") { confirmDelete("The NTRIP login on this controller") { NtripVault.forget(a); changed(); again("Network RTK") } })
    }
  }

  fun startRtk() {
    // Without a stored login, startRtk shows a toast and sends nothing to the aircraft.
    val l = NtripVault.load(a) ?: return Toast.makeText(a, "No NTRIP login is saved on this controller.", Toast.LENGTH_LONG).show()
    air.startNetworkRtk(l, said("Network RTK"))
  }

  /** The "type DELETE" confirm: the button wakes only once DELETE is typed. */
  fun confirmDelete(what: String, go: () -> Unit) {
    val e = EditText(a).apply { setHint("DELETE"); setSingleLine(true) }
    // Only the positive button runs go, and only after the watcher has enabled it.
    val dlg = AlertDialog.Builder(a).setTitle("Delete?").setMessage("$what will be deleted. Type DELETE to go on.").setView(e)
      .setPositiveButton("Delete") { _, _ -> go() }.setNegativeButton("Cancel", null).create()
    // The Delete button starts disabled when the dialog shows, and the watcher turns it on or off
    // as the text changes.
    dlg.setOnShowListener { val ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE); ok.isEnabled = false; e.addTextChangedListener(SettingsDialogDeleteWatcher(ok)) }
    Fullscreen.showDialog(dlg)
  }
}
