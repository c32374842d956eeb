/*
 * Builds the flight records screens and panels in code, scaling every size by the density factor d
 * (dp times d, rounded to pixels). A screen is a title bar over a ScrollView that takes the
 * remaining height. Panels stack cards made by row, which groupRow and groupFlight restyle after
 * building. The anchor hold is a fixed sequence: call anchor before clearing and refilling the
 * scroll's box, let the new rows lay out, then call restore. It finds the same row through the
 * tags the panel puts on its rows and scrolls it back to where it sat.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The flight records' frame: the views the flight records screens and panels
 * are built from, and the scroll anchor-hold they share (topIn, Anchor,
 * anchor, restore), which keeps the row being read in place across a rebuild.
 */
object RecordsLayout {

  /**
   * Sizes are in dp, and every use multiplies by d and rounds, so 16 at d = 2.75 gives 44 px.
   */
  const val PANEL_PAD_DP  = 16 // the panel's inset
  const val ROW_GAP_DP    = 8  // between a panel's stacked rows
  /**
   * groupRow widens the card's left padding by this stripe, so at d = 3 the text moves 12 px
   * further in.
   */
  const val GROUP_STRIPE_DP = 4 // the stripe down a group row's leading edge

  // --- The shared screen ---

  // The loading words shown while the flight records are read.
  fun statusLine(ctx: Context, d: Float): TextView =
    TextView(ctx).apply {
      text = "Reading the flight records…"
      textSize = 14f
      setTextColor(RoutesActivity.MUTED)
      setPadding(0, (8 * d).roundToInt(), 0, 0)
    }

  // The title bar, parameterised by the screen's name: back button, then the
  // single-line title, which shrinks to fit where the platform allows it.
  fun titleBar(ctx: Context, d: Float, title: String, back: () -> Unit): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      // The back button is added first, so it sits at the start, and the title takes the rest of
      // the row by weight.
      addView(CockpitUi.backButton(ctx, d) { back() })
      addView(TextView(ctx).apply {
        text = title
        textSize = 24f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(HelmTheme.ink)
        setPadding((14 * d).roundToInt(), 0, (8 * d).roundToInt(), 0)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // Auto-sizing exists only from API 26; older platforms keep the fixed 24sp and rely on the
        // end ellipsis alone.
        if (Build.VERSION.SDK_INT >= 26)
          // Shrinks in 1sp steps from 24 down to 15 sp; the fixed 40dp height and weighted width
          // below give it a bounded box to fit into.
          setAutoSizeTextTypeUniformWithConfiguration(15, 24, 1, TypedValue.COMPLEX_UNIT_SP)
      }, LinearLayout.LayoutParams(0, (40 * d).roundToInt(), 1f))
    }

  fun screen(ctx: Context, d: Float, bar: View, scroll: ScrollView): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(HelmTheme.bg)
      addView(bar, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        leftMargin = (20 * d).roundToInt()
        rightMargin = (20 * d).roundToInt()
        topMargin = (14 * d).roundToInt()
      })
      // Zero height with weight 1 lets the scroll fill whatever height the wrap-content bar
      // leaves.
      addView(scroll, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

  // --- The panel ---

  // The jump row, returned empty together with its box so the caller can fill it.
  fun jumpRow(ctx: Context, d: Float): Pair<HorizontalScrollView, LinearLayout> {
    val box = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      // With baseline alignment off, buttons line up by their tops rather than by their text
      // baselines.
      setBaselineAligned(false)
      setPadding(0, (6 * d).roundToInt(), 0, (4 * d).roundToInt())
    }
    val scroll = HorizontalScrollView(ctx).apply {
      isHorizontalScrollBarEnabled = false
      clipToPadding = false
      // Together with clipToPadding off, this right padding lets the last button scroll clear of
      // the edge; jumpRowParams cancels the padding in the layout.
      setPadding(0, 0, (16 * d).roundToInt(), 0)
      // The same edge-fade hint the date row carries: the buttons are what
      // scroll, so the hint belongs on the scroll itself.
      isHorizontalFadingEdgeEnabled = true
      setFadingEdgeLength((24 * d).roundToInt())
      addView(box)
    }
    return scroll to box
  }

  /**
   * The negative right margin equals the scroll's right padding (at d = 2, 32 px padding and -32
   * px margin), so the scroll reaches past the panel inset.
   */
  fun jumpRowParams(d: Float): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { rightMargin = -(16 * d).roundToInt() } // cancels the scroll's right padding

  // A jump button: single-line, secondary-styled, 48dp tall.
  fun jumpButton(ctx: Context, d: Float, name: String): Button =
    Button(ctx).apply {
      text = name
      textSize = 15f
      // Buttons are at least 48dp tall, the same height the jumpParams and dateRow layout params
      // fix.
      minHeight = (48 * d).roundToInt()
      setPadding((16 * d).roundToInt(), 0, (16 * d).roundToInt(), 0)
      maxLines = 1
      CockpitUi.style(this, CockpitUi.Kind.SECONDARY, d)
    }

  // The date choice: one 48dp button per date, sized to its label, the chosen
  // date primary. Scrolls sideways when the dates don't fit.
  fun dateRow(ctx: Context, d: Float, chosen: Int, pick: (Int) -> Unit): HorizontalScrollView {
    val box = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      setBaselineAligned(false)
    }
    // The index, not the date text, identifies a date: it is compared with chosen and passed to
    // pick.
    FlightRecords.DATES.forEachIndexed { i, date ->
      box.addView(Button(ctx).apply {
        text = date
        textSize = 16f
        minHeight = (48 * d).roundToInt()
        setPadding((16 * d).roundToInt(), 0, (16 * d).roundToInt(), 0)
        maxLines = 1
        CockpitUi.style(this, if (i == chosen) CockpitUi.Kind.PRIMARY
                              else CockpitUi.Kind.SECONDARY, d)
        setOnClickListener { pick(i) }
      }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, (48 * d).roundToInt())
        .apply { rightMargin = if (i == FlightRecords.DATES.size - 1) 0
                               else (8 * d).roundToInt() })
    }
    return HorizontalScrollView(ctx).apply {
      isHorizontalScrollBarEnabled = false
      clipToPadding = false
      isHorizontalFadingEdgeEnabled = true // the scroll's only affordance is a cut label, so the edge must say there's more
      setFadingEdgeLength((24 * d).roundToInt())
      addView(box)
    }
  }

  // A bold drone name label, centred vertically.
  fun droneLabel(ctx: Context, d: Float, name: String): TextView =
    TextView(ctx).apply {
      text = name
      textSize = 16f
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(HelmTheme.ink)
      gravity = Gravity.CENTER_VERTICAL
    }

  // Layout params for a jump button; the last one has no right margin.
  fun jumpParams(d: Float, last: Boolean): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, (48 * d).roundToInt()
    ).apply { rightMargin = if (last) 0 else (8 * d).roundToInt() }

  // Spacing between stacked rows.
  fun rowParams(d: Float): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = (ROW_GAP_DP * d).roundToInt() }

  // --- The anchor hold ---
  // Capture the row the pilot is reading as a key (whatever the panel tags its
  // rows with), rebuild, and put the same row back at the same place, so rows
  // growing above never move the one being read.
  class Anchor(val key: Any, val screenTop: Int)

  // The view's top measured in the scroll's own coordinates, summed through
  // the hierarchy.
  fun topIn(v: View, scroll: View): Int {
    var y = 0
    var cur: View? = v
    /**
     * Each view's top is relative to its parent, so the tops are summed up to the scroll. The
     * scroll's own top and scrollY are excluded, giving the offset within the scrolled content. A
     * view outside the scroll sums all the way to the root.
     */
    while (cur != null && cur !== scroll) { y += cur.top; cur = cur.parent as? View }
    return y
  }

  // Find the first tagged row still below the scroll's top edge and remember
  // where it lies on screen.
  fun anchor(scroll: ScrollView, box: LinearLayout): Anchor? {
    // Before layout every top and height is still zero, so no position could be captured.
    if (!scroll.isLaidOut || scroll.scrollY <= 0) return null // at the top nothing can grow above
    for (i in 0 until box.childCount) {
      val child = box.getChildAt(i)
      // Untagged children, such as headings and facts, are skipped, so only keyed rows can anchor.
      val key = child.tag ?: continue
      val viewTop = topIn(child, scroll)
      // The first row whose bottom lies below the visible top is chosen. With scrollY 500, a row
      // at 450 that is 100 tall ends at 550 and is taken, giving screenTop -50, which means it
      // starts above the edge.
      if (viewTop + child.height > scroll.scrollY)
        return Anchor(key, viewTop - scroll.scrollY)
    }
    return null
  }

  // After the rebuild, walk the fresh rows for the remembered key and put it
  // where the eye left it. A row that can't be found restores nothing and
  // returns false, so the caller's reset stands. Keys are matched by the
  // caller's equality, since distinct objects can be one record.
  fun restore(scroll: ScrollView, box: LinearLayout, a: Anchor,
              same: (Any, Any) -> Boolean = { x, y -> x == y }): Boolean {
    for (i in 0 until box.childCount) {
      val child = box.getChildAt(i)
      // Keys are compared with the remembered key first, so same sees (old, new) in that order.
      if (child.tag?.let { same(a.key, it) } == true) {
        // Positions come from the new layout, so this must run after the rebuilt rows are laid
        // out. If the row now starts at 700 and screenTop was -50, it scrolls to 750. ScrollView
        // clamps the value to its scroll range.
        scroll.scrollTo(0, topIn(child, scroll) - a.screenTop)
        return true
      }
    }
    // The scroll position is left untouched here.
    return false
  }

  // The panel's sameness: two lines are one recording when their keys match or
  // their starts sit within twenty seconds of each other; two groups when
  // their ids match.
  fun sameFlight(x: Any, y: Any): Boolean =
    (x is RecordLine && y is RecordLine) &&
      (x.key == y.key || abs(x.startMs - y.startMs) <= 20000L) ||
    (x is FlightRecords.RecordGroup && y is FlightRecords.RecordGroup && x.id == y.id)

  // --- The record views ---

  // A record as a row card: bold title, muted facts line, and an optional
  // job line.
  fun row(ctx: Context, d: Float,
          title: String, facts: String, job: String?, notOnJob: Boolean): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      val padH = (14 * d).roundToInt(); val padV = (10 * d).roundToInt()
      setPadding(padH, padV, padH, padV)
      // The card takes clicks itself, so the caller's click listener covers the whole card, not
      // just its text.
      isClickable = true
      background = GradientDrawable().apply {
        cornerRadius = 12 * d
        setColor(HelmTheme.card)
        // The stroke is at least 1 px, so below d = 1 (for example 0.75 rounds down to 0) the
        // border still shows.
        setStroke((1 * d).toInt().coerceAtLeast(1), HelmTheme.line)
      }
      addView(TextView(ctx).apply {
        text = title; textSize = 17f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(HelmTheme.ink)
      })
      addView(TextView(ctx).apply {
        text = facts; textSize = 14f; setTextColor(RoutesActivity.MUTED)
      })
      if (job != null) addView(TextView(ctx).apply {
        text = job; textSize = 13f
        // Amber when the record is on no job, green when it is.
        setTextColor(if (notOnJob) 0xFF8A5A00.toInt() else 0xFF1B7F3B.toInt())
      })
    }

  // A recording group as a row: its name, its facts and its job tie, or a
  // note that it is on no job yet.
  fun groupRow(ctx: Context, d: Float,
               g: FlightRecords.RecordGroup, shownN: Int,
               whenText: (Long) -> String, day: (Long) -> String): LinearLayout {
    // Groups wear a coloured stripe along the leading edge.
    val r = row(ctx, d, FlightRecords.groupName(g, whenText),
                FlightRecords.groupFacts(g, shownN, day),
                if (g.job.isNotBlank()) "On job: ${g.job}" else "Not on a job yet",
                notOnJob = g.job.isBlank())
    // Layer 0 is row's card background; layer 1 is the stripe, pinned to the start and stretched
    // to full height at stripePx wide.
    val stripePx = (RecordsLayout.GROUP_STRIPE_DP * d).roundToInt()
    r.background = LayerDrawable(arrayOf(r.background,
      GradientDrawable().apply {
        val rr = 12 * d
        // The radii run top-left, top-right, bottom-right, bottom-left in x,y pairs, so only the
        // left corners match the card's 12dp rounding.
        cornerRadii = floatArrayOf(rr, rr, 0f, 0f, 0f, 0f, rr, rr) // rounded on the leading edge only
        setColor(0xFFF5217F.toInt())
      })).apply {
      setLayerGravity(1, Gravity.START or Gravity.FILL_VERTICAL)
      setLayerWidth(1, stripePx)
    }
    // The left padding grows by the stripe's width so the title clears it, for example 14dp plus
    // 4dp.
    r.setPadding(r.paddingLeft + stripePx, r.paddingTop, r.paddingRight, r.paddingBottom)
    return r
  }

  // A flight as a row inside a group's panel, its title marked with a dot in
  // the flight's path colour.
  fun groupFlight(ctx: Context, d: Float, i: Int, line: RecordLine,
                  tie: String?, whenText: (Long) -> String): LinearLayout {
    // Null parts are dropped before joining. Battery shows when either end is known, with "?" for
    // the missing one, so a start of 80 and no end reads "battery 80% to ?%".
    val r = row(ctx, d, FlightRecords.groupFlightTitle(i, line.startMs, whenText),
                listOfNotNull(line.aircraft,
                  "${FlightHud.minSec(line.airS)} in the air",
                  line.distanceM?.let { FlightHud.distance(it.toDouble()) },
                  if (line.batStart != null || line.batEnd != null)
                    "battery ${line.batStart ?: "?"}% to ${line.batEnd ?: "?"}%" else null,
                  tie).joinToString(" · "),
                job = null, notOnJob = false)
    (r.getChildAt(0) as TextView).apply {
      val px = (12 * d).roundToInt()
      setCompoundDrawablesRelative(GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // pathColour(i) must be a string that Color.parseColor accepts, or this throws.
        setColor(Color.parseColor(FlightRecords.pathColour(i)))
        setStroke((1 * d).toInt().coerceAtLeast(1), HelmTheme.line)
        // setCompoundDrawablesRelative uses the drawable's own bounds, and a sized-less
        // GradientDrawable has none, so the dot needs explicit 12dp bounds to appear.
        setBounds(0, 0, px, px)
      }, null, null, null)
      compoundDrawablePadding = (8 * d).roundToInt()
    }
    return r
  }

  /**
   * Builds a group's panel and returns it together with its status line, so the caller can change
   * that text later while the flight rows stay in place.
   */
  fun groupPanel(ctx: Context, d: Float,
                 g: FlightRecords.RecordGroup, members: List<RecordLine>,
                 whenText: (Long) -> String, tieText: (RecordLine) -> String?,
                 back: () -> Unit, openFlight: (RecordLine) -> Unit):
    Pair<LinearLayout, TextView> {
    val root = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      (16 * d).roundToInt().let { setPadding(it, (12 * d).roundToInt(), it, it) }
    }
    root.addView(titleBar(ctx, d, RecordsLayout.groupHeading(g), back))
    // The group's name, bold under the title bar.
    root.addView(TextView(ctx).apply {
      text = FlightRecords.groupName(g, whenText)
      textSize = 19f
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(HelmTheme.ink)
      setPadding(0, (8 * d).roundToInt(), 0, 0)
    })
    root.addView(TextView(ctx).apply {
      // A blank how is turned into null and so left out, leaving just the job words.
      text = listOfNotNull(g.how.ifBlank { null },
        if (g.job.isNotBlank()) "On job: ${g.job}" else "Not on a job yet").joinToString(" · ")
      textSize = 15f; setTextColor(RoutesActivity.MUTED)
      setPadding(0, (6 * d).roundToInt(), 0, (4 * d).roundToInt())
    })
    // One fact block per totals entry, in the order groupTotals returns them.
    for ((k, v) in FlightRecords.groupTotals(g, whenText)) root.addView(fact(ctx, d, k, v))
    val status = TextView(ctx).apply {
      text = "Reading the flight lines…"
      textSize = 13f; setTextColor(RoutesActivity.MUTED)
      setPadding(0, (8 * d).roundToInt(), 0, 0)
    }
    root.addView(status)
    root.addView(heading(ctx, d, "Each flight"))
    members.forEachIndexed { i, line ->
      root.addView(groupFlight(ctx, d, i, line, tieText(line), whenText).apply {
        // Tagging each row with its RecordLine is what lets anchor and restore, via sameFlight,
        // find it after a rebuild.
        tag = line // the anchor-hold's key
        setOnClickListener { openFlight(line) }
      }, RecordsLayout.rowParams(d))
    }
    // The status line sits between the totals and the flight list, so later text changes appear
    // above the flights.
    return root to status
  }

  fun flownOn(ctx: Context, d: Float, g: FlightRecords.RecordGroup,
              whenText: (Long) -> String, open: () -> Unit): Button =
    Button(ctx).apply {
      text = FlightRecords.flownOnWords(g, whenText)
      textSize = 15f
      minHeight = (48 * d).roundToInt()
      setPadding((16 * d).roundToInt(), (8 * d).roundToInt(),
                 (16 * d).roundToInt(), (8 * d).roundToInt())
      // Turns off all caps so the flown-on words show in their own case.
      isAllCaps = false
      CockpitUi.style(this, CockpitUi.Kind.SECONDARY, d)
      setOnClickListener { open() }
    }

  // A bold section heading inside a screen.
  fun heading(ctx: Context, d: Float, text: String): TextView =
    TextView(ctx).apply {
      this.text = text; textSize = 17f
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(HelmTheme.ink)
      // The 18dp gap above and 2dp below tie the heading to the content that follows it.
      setPadding(0, (18 * d).roundToInt(), 0, (2 * d).roundToInt()) // the gap above separates sections
    }

  // The panel's title, by the group's kind.
  fun groupHeading(g: FlightRecords.RecordGroup): String =
    if (g.kind == "field") "Field" else "Route"

  /**
   * A label and value pair: a small muted label above the bold value.
   */
  fun fact(ctx: Context, d: Float, k: String, v: String): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, (5 * d).roundToInt(), 0, (5 * d).roundToInt())
      addView(TextView(ctx).apply { text = k; textSize = 12f; setTextColor(RoutesActivity.MUTED) })
      addView(TextView(ctx).apply {
        text = v; textSize = 16f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(HelmTheme.ink)
      })
    }

  // The flight panel's top: the title bar and the time · aircraft · source
  // facts line, blank parts left out.
  fun flightTop(ctx: Context, d: Float,
                day: String, time: String, aircraft: String, source: String,
                back: () -> Unit): List<View> =
    listOf(
      titleBar(ctx, d, day, back),
      TextView(ctx).apply {
        // Blank parts are dropped, so an empty aircraft leaves just the time and source joined by
        // one " · ".
        text = listOf(time, aircraft, source).filter { it.isNotBlank() }.joinToString(" · ")
        textSize = 15f; setTextColor(RoutesActivity.MUTED)
        setPadding(0, (6 * d).roundToInt(), 0, (4 * d).roundToInt())
      })
}
