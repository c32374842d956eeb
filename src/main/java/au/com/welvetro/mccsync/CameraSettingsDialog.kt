/*
 * Shows a tabbed camera settings dialog and turns each setting the aircraft reports into a
 * matching widget. The tab list is built from what the aircraft offers, and the selected tab lives
 * in a local that the redraw closure reads. Each redraw empties the body and rebuilds it from
 * air.camSettings(), or from ThermalSettings.rows on the Infrared tab. Every change goes to either
 * air.setCamSetting or ThermalSettings.apply. The callback from reporter brings the result back to
 * the main thread, shows a toast on failure and schedules the next redraw. Dismissing the dialog
 * calls onClose.
 */
package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Space
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlin.math.roundToInt

/**
 * Number of radio buttons on each row of a choice setting; the padding of the last row uses it as
 * well.
 */
const val CHOICE_COLUMNS = 3

// Camera settings as real widgets, driven by the camera's own options
// list. After each change the dialog redraws 700ms later to show what
// the camera reports.
object CameraSettingsDialog {

    /**
     * Converts dp to whole pixels, rounding to the nearest one: at density 2.75, 20dp becomes
     * 55px.
     */
    private fun px(density: Float, dp: Int) = (dp * density).roundToInt()

    /**
     * Builds the completion callback for a change; a null err means success. The handler post runs
     * the toast and the redraw on the main looper whichever thread calls the callback, and the
     * redraw runs on success too so the view catches up with the camera.
     */
    private fun reporter(handler: Handler, context: Context,
                         redraw: () -> Unit, fail: String): (String?) -> Unit = { err ->
        handler.post {
            if (err != null) Toast.makeText(context, "$fail: $err", Toast.LENGTH_LONG).show()
            redraw()
        }
    }

    fun show(ctx: Context, air: Aircraft, videoMode: Boolean,
             onClose: (() -> Unit)? = null) {
        val density = ctx.resources.displayMetrics.density
        val handler = Handler(Looper.getMainLooper())
        // Tab order is Photo, then Video if videoMode, then More, then Infrared if the aircraft
        // has thermal controls; Photo is always added, so first() below cannot fail.
        val tabs = buildList {
            add("photo" to "Photo")
            if (videoMode) add("video" to "Video")
            add("more" to "More")
            if (air.thermal() != null) add("ir" to "Infrared")
        }
        // Selected tab id, captured by redraw, so it survives every rebuild; it starts as "photo".
        var tab = tabs.first().first

        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(density, 20), px(density, 8), px(density, 20), px(density, 12))
        }
        // Only body's children are replaced on redraw; the scroll view itself stays the dialog's
        // view.
        val scroll = ScrollView(ctx).apply { addView(body) }

        // Declared before assignment because redrawSoon and the tab buttons refer to it; both only
        // call it later, after the assignment below has run.
        lateinit var redraw: () -> Unit
        // Redraw a little later, once the camera has reported the change.
        val redrawSoon: () -> Unit = { handler.postDelayed({ redraw() }, 700L) }

        fun styled(label: String, kind: CockpitUi.Kind, size: Float = 15f) = Button(ctx).apply {
            text = label
            textSize = size
            CockpitUi.style(this, kind, density)
        }

        // Converts d with the setting's step through ThermalSettings.num. On the Infrared tab it
        // then maps the result to a camera value within min and max. If either step gives null, a
        // toast shows the allowed range and nothing is sent.
        fun sendNumber(setting: CamSetting, controls: ThermalControls?, d: Double) {
            val num = ThermalSettings.num(d, setting.step)
            val value = if (controls != null)
                ThermalSettings.toCamera(setting.id, num, controls, setting.min, setting.max)
            else num
            if (value == null) {
                Toast.makeText(ctx, "${setting.label}: not allowed${NumberRow.rangeWords(setting)}",
                    Toast.LENGTH_LONG).show()
                return
            }
            // Ids starting with "ir." go through ThermalSettings.apply when thermal controls
            // exist; everything else goes to air.setCamSetting.
            fun send() {
                if (controls != null && setting.id.startsWith("ir."))
                    ThermalSettings.apply(air, controls, setting.id, value,
                        reporter(handler, ctx, redrawSoon, "${setting.label} didn't change"))
                else air.setCamSetting(setting.id, value,
                    reporter(handler, ctx, redrawSoon, "${setting.label} didn't change"))
            }
            send()
        }

        // The minus button uses the U+2212 minus sign. It is enabled only when the current value
        // parsed and NumberRow.can allows a step in that direction. A click sends d plus one step:
        // d 2.0, step 0.5, dir -1 sends 1.5.
        fun stepButton(d: Double?, setting: CamSetting, controls: ThermalControls?,
                       dir: Int) = styled(if (dir < 0) "\u2212" else "+", CockpitUi.Kind.SECONDARY, 18f).apply {
            isEnabled = d != null && NumberRow.can(setting, d, dir)
            setOnClickListener { if (d != null) sendNumber(setting, controls, d + dir * setting.step) }
        }

        // Rebuilds every widget from the latest reported values, so no widget keeps local state
        // between camera reports.
        redraw = {
            body.removeAllViews()

            val tabRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for ((id, name) in tabs) {
                tabRow.addView(styled(name, if (id == tab) CockpitUi.Kind.PRIMARY
                else CockpitUi.Kind.SECONDARY).apply {
                    // Switching tabs redraws at once, without waiting on the camera.
                    setOnClickListener { tab = id; redraw() }
                }, LinearLayout.LayoutParams(0, px(density, 40), 1f).apply {
                    marginEnd = px(density, 6)
                })
            }
            body.addView(tabRow)

            val controls = if (tab == "ir") air.thermal() else null
            val settings = if (tab == "ir") controls?.let { ThermalSettings.rows(it) } ?: emptyList()
                           else air.camSettings().filter { it.tab == tab }
            if (settings.isEmpty()) {
                body.addView(TextView(ctx).apply {
                    text = "The camera hasn't said what it offers here yet."
                    textSize = 14f
                    setTextColor(RoutesActivity.MUTED)
                    setPadding(0, px(density, 14), 0, 0)
                })
            }

            for (setting in settings) {
                body.addView(TextView(ctx).apply {
                    text = setting.label
                    textSize = 16f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(HelmTheme.ink)
                    setPadding(0, px(density, 14), 0, px(density, 4))
                })
                // Kinds other than these four get only their label and note.
                when (setting.kind) {
                    "choice" -> {
                        val buttons = mutableListOf<RadioButton>()
                        var row: LinearLayout? = null
                        // Options are (value id, display name) pairs; a new row starts at indices
                        // 0, 3, 6 and so on.
                        setting.options.forEachIndexed { i, (vid, name) ->
                            if (i % CHOICE_COLUMNS == 0) {
                                row = LinearLayout(ctx).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                }
                                body.addView(row)
                            }
                            val rb = RadioButton(ctx).apply {
                                text = name
                                textSize = 14f
                                setTextColor(HelmTheme.ink)
                                isChecked = setting.value == vid
                                setPadding(0, 0, px(density, 8), 0)
                                setOnClickListener {
                                    // The buttons sit in separate rows rather than a RadioGroup,
                                    // so exclusivity is kept by hand by unchecking every other
                                    // button.
                                    buttons.forEach { it.isChecked = it === this }
                                    // Clicking the option already reported sends nothing.
                                    if (setting.value != vid) {
                                        if (controls != null && setting.id.startsWith("ir."))
                                            ThermalSettings.apply(air, controls,
                                                setting.id, vid, reporter(handler, ctx,
                                                    redrawSoon, "${setting.label} didn't change"))
                                        else air.setCamSetting(setting.id, vid,
                                            reporter(handler, ctx, redrawSoon,
                                                "${setting.label} didn't change"))
                                    }
                                }
                            }
                            buttons.add(rb)
                            // Safe to unwrap because index 0 always creates a row first; width 0
                            // with weight 1 splits each row evenly.
                            row!!.addView(rb, LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        }
                        // Pad the last row so buttons keep a fixed size.
                        val fill = (CHOICE_COLUMNS - setting.options.size % CHOICE_COLUMNS) %
                            CHOICE_COLUMNS
                        // With 5 options fill is (3 - 2) % 3 = 1 spacer; with 6 it is (3 - 0) % 3
                        // = 0. With no options row stays null and fill is 0, so nothing is added.
                        repeat(fill) {
                            row?.addView(Space(ctx),
                                LinearLayout.LayoutParams(0, 1, 1f))
                        }
                    }
                    "switch" -> body.addView(Switch(ctx).apply {
                        // A missing value shows "--" and disables the switch.
                        text = if (setting.value == null) "--" else ""
                        textSize = 15f
                        setTextColor(HelmTheme.ink)
                        // isChecked is set before the listener is attached, so building the view
                        // does not send a change.
                        isChecked = setting.value == "on"
                        isEnabled = setting.value != null
                        setOnCheckedChangeListener { _, on ->
                            if (controls != null && setting.id.startsWith("ir."))
                                ThermalSettings.apply(air, controls, setting.id,
                                    if (on) "on" else "off", reporter(handler, ctx,
                                        redrawSoon, "${setting.label} didn't change"))
                            else air.setCamSetting(setting.id, if (on) "on" else "off",
                                reporter(handler, ctx, redrawSoon,
                                    "${setting.label} didn't change"))
                        }
                    })
                    "number" -> {
                        // Null when the value is missing or not numeric, which disables both step
                        // buttons.
                        val d = setting.value?.toDoubleOrNull()
                        val row = LinearLayout(ctx).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                        }
                        row.addView(stepButton(d, setting, controls, -1),
                            LinearLayout.LayoutParams(px(density, 48), px(density, 40)))
                        row.addView(TextView(ctx).apply {
                            // The unit is appended only when a value exists, so a missing value
                            // shows just "--".
                            text = (setting.value ?: "--") +
                                if (setting.unit.isNotEmpty() && setting.value != null)
                                    " ${setting.unit}" else ""
                            textSize = 16f
                            setTextColor(HelmTheme.ink)
                            gravity = Gravity.CENTER
                            minWidth = px(density, 96)
                            setPadding(px(density, 8), 0, px(density, 8), 0)
                            setOnClickListener {
                                // Type an exact value without stepping.
                                val input = EditText(ctx).apply {
                                    // Signed decimal input, so negative and fractional values can
                                    // be typed.
                                    inputType = InputType.TYPE_CLASS_NUMBER or
                                        InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                        InputType.TYPE_NUMBER_FLAG_SIGNED
                                    setText(setting.value ?: "")
                                }
                                AlertDialog.Builder(ctx)
                                    .setTitle(setting.label + NumberRow.rangeWords(setting))
                                    .setView(input)
                                    .setPositiveButton("Set") { _, _ ->
                                        val typed = input.text.toString()
                                            .replace(',', '.').toDoubleOrNull()
                                        if (typed != null)
                                            sendNumber(setting, controls, typed)
                                    }
                                    .setNegativeButton("Cancel", null)
                                    .showFull()
                            }
                        }, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, px(density, 40)))
                        row.addView(stepButton(d, setting, controls, 1),
                            LinearLayout.LayoutParams(px(density, 48), px(density, 40)))
                        body.addView(row)
                    }
                    "action" -> {
                        // The button takes its label from the first option's name, or the setting
                        // label if there are no options. It then asks for confirmation with
                        // setting.confirm, reusing that label on the confirm button, and sends
                        // "go".
                        val first = setting.options.firstOrNull()
                        body.addView(styled(first?.second ?: setting.label,
                            CockpitUi.Kind.SECONDARY).apply {
                            setOnClickListener {
                                AlertDialog.Builder(ctx)
                                    .setMessage(setting.confirm)
                                    .setPositiveButton(text) { _, _ ->
                                        if (controls != null && setting.id.startsWith("ir."))
                                            ThermalSettings.apply(air, controls, setting.id,
                                                "go", reporter(handler, ctx, redrawSoon,
                                                    "${setting.label} didn't work"))
                                        else air.setCamSetting(setting.id, "go",
                                            reporter(handler, ctx, redrawSoon,
                                                "${setting.label} didn't work"))
                                    }
                                    .setNegativeButton("Cancel", null)
                                    .showFull()
                            }
                        }, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, px(density, 40))
                            .apply { gravity = Gravity.START })
                    }
                }
                // An optional note goes under the setting's widget.
                if (setting.note.isNotEmpty())
                    body.addView(TextView(ctx).apply {
                        text = setting.note
                        textSize = 13f
                        setTextColor(RoutesActivity.MUTED)
                    })
            }
        }

        // Draws straight away from what is known now; the second pass 900ms later picks up
        // settings the camera reports soon after opening.
        redraw()
        handler.postDelayed({ redraw() }, 900L)

        // Done has no listener, so it just dismisses, which triggers onClose through the dismiss
        // listener.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("Camera settings")
            .setView(scroll)
            .setPositiveButton("Done", null)
            .create()
        dialog.setOnDismissListener { onClose?.invoke() }
        Fullscreen.showDialog(dialog)
    }
}
