/*
 * Shows the chosen drone's flight records as a list, then swaps the whole content view for a map
 * and side panel that show one flight or a group of flights. Records from the phone's logbook and
 * from the server are read on one background thread (io), and the results reach the main thread
 * through main.post. There, paint passes the work through listGuard, and repaint then rebuilds the
 * list views. Several fields track which screen is showing: detailMap is non-null while any map
 * screen is up, and groupNow and flightOpen decide where close and back lead. The gone flag, set
 * in onDestroy, is checked by every posted callback and every retry wait, so answers that arrive
 * late are dropped.
 */
package au.com.welvetro.mccsync

import android.app.Activity
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Flight records of the selected drone: a list, one flight on the map,
 * or a group of flights on the map.
 */
class RecordsActivity : Activity() {

    private val density get() = resources.displayMetrics.density
    /**
     * Converts dp to whole pixels. For example, with density 2.75, px(20) = 55.
     */
    private fun px(v: Int) = (v * density).roundToInt()

    /**
     * A single thread, so loads, flight fetches and group fetches run one at a time in the order
     * they were queued. shutdownNow in onDestroy interrupts its retry sleeps.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "helm-records").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only in onDestroy. Every background loop and posted block checks it before touching
     * views.
     */
    private var gone = false

    /**
     * Serial of the drone whose records are shown, with blank meaning none. It is written on the
     * io thread in load and read on the main thread when rows are painted and flights are fetched.
     */
    private var sn = ""
    /**
     * Serial the user tapped in the picker. It is passed to pickDrone on every load, so the choice
     * survives later reloads.
     */
    private var chosen: String? = null

    private var groups: List<FlightRecords.RecordGroup> = emptyList()
    /**
     * Loaded map paths cached by group id, so reopening a group draws at once without fetching
     * again.
     */
    private val groupPaths = HashMap<String, GroupLines>()
    /**
     * One point list per flight, in the same order as the group's sorted lines, which lets an
     * index from a tapped path map back to its flight.
     */
    private class GroupLines(val paths: List<List<DoubleArray>>)
    /**
     * Current date filter value from the date row, starting at 0. It is passed to inDates and is
     * part of the painted-state key.
     */
    private var dates = 0
    private val dayFmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
    /**
     * True when the last server attempt in load failed. onResume then reloads once.
     */
    private var askFailed = false

    private val listGuard by lazy { ListGuard(ViewConfiguration.getDoubleTapTimeout().toLong()) }
    /**
     * Everything the list was last drawn from. paint skips the rebuild when the new snapshot is
     * equal, and setting this to null forces the next paint to redraw.
     */
    private var paintedState: List<Any?>? = null
    /**
     * Replays the last paint call with the same arguments. The date row uses it to redraw after
     * the filter changes, without a new load.
     */
    private var paintAgain: (() -> Unit)? = null

    /**
     * Non-null exactly while a flight or group map screen is shown. The identity of this map is
     * compared in posted callbacks to tell whether their screen is still open.
     */
    private var detailMap: DcMap? = null
    /**
     * Saved scroll positions of the list and of the group panel, restored by close and by
     * reopening the same group.
     */
    private var listScrollY = 0
    private var groupNow: FlightRecords.RecordGroup? = null
    private var flightOpen = false
    private var groupSide: ScrollView? = null
    private var groupScrollY = 0
    private val whenFmt = SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault())
    private val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
    private var allLines: List<RecordLine> = emptyList()
    private lateinit var listPage: ScrollView
    private lateinit var listScreen: View
    private lateinit var picker: LinearLayout
    private lateinit var unreadLine: TextView
    private lateinit var status: TextView
    private lateinit var hiddenLine: TextView
    private lateinit var datesBox: LinearLayout
    private lateinit var listBox: LinearLayout

    /**
     * Builds the list screen once, stacking picker, unread note, status, hidden note, date row and
     * rows top to bottom. listScreen is kept so close can put it back without rebuilding, and load
     * starts only after every lateinit view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        HelmTheme.applyTo(this)
        super.onCreate(savedInstanceState)
        val cabin = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), 0, px(20), px(20))
        }
        picker = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; visibility = View.GONE
            setBaselineAligned(false); setPadding(0, px(10), 0, 0)
        }
        cabin.addView(picker)
        unreadLine = TextView(this).apply {
            textSize = 13f; setTextColor(RoutesActivity.MUTED); visibility = View.GONE
            setPadding(0, px(6), 0, 0)
        }
        cabin.addView(unreadLine)
        status = RecordsLayout.statusLine(this, density)
        cabin.addView(status)
        hiddenLine = TextView(this).apply {
            textSize = 13f; setTextColor(RoutesActivity.MUTED); visibility = View.GONE
            setPadding(0, px(4), 0, 0)
        }
        cabin.addView(hiddenLine)
        datesBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; visibility = View.GONE
            setPadding(0, px(8), 0, 0)
        }
        cabin.addView(datesBox)
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cabin.addView(listBox)
        listPage = ScrollView(this).apply {
            setBackgroundColor(HelmTheme.bg); setFillViewport(true)
            addView(cabin)
        }
        listScreen = RecordsLayout.screen(this, density, header("Flight records") { finish() }, listPage)
        setContentView(listScreen)
        load()
    }

    private fun header(title: String, onBack: () -> Unit): LinearLayout =
        RecordsLayout.titleBar(this, density, title, onBack)

    /** Logbook records on the phone. */
    private fun localLines(): List<RecordLine> =
        CockpitFlightLog.store(application as App).all().mapNotNull { (f, _) ->
                    try { FlightRecords.local(JSONObject(f.readText()), f.absolutePath) }
                    catch (e: Exception) { null }
        }

    /** Up to three tries, waiting 0 s, 2 s and 5 s before each; null when none answers or the page is gone. */
    private fun <T : Any> asked(ask: () -> T?): T? {
        // For example, when the first two asks return null and the third answers, the answer comes
        // back after about 7 s. An interrupt during a wait ends the tries with null.
        for (giveAfter in listOf(0L, 2000L, 5000L)) {
            if (gone) return null
            if (giveAfter > 0) {
                try { Thread.sleep(giveAfter) } catch (e: InterruptedException) { return null }
            }
            ask()?.let { return it }
        }
        return null
    }

    /**
     * Runs fully on io. It first reads local records and the connected aircraft, then either
     * paints local records only (no pairing) or asks the server up to three times, painting after
     * the first try and after any later success.
     */
    private fun load() {
        io.execute {
            val local = localLines()
            val app = application as App
            var current = ""
            // The aircraft serial is read only while the aircraft reports as connected, so current
            // stays blank otherwise.
            try { if (app.aircraft.state().connected) current = MsdkSerials.read().aircraft }
            catch (t: Throwable) {
                // No SDK answer: no connected aircraft.
            }

            val pairing = App.store(this).pairing()
            val partial = FlightRecords.drones(server = null, local = local)
            sn = FlightRecords.pickDrone(partial, current, chosen)
            // Without a pairing no server is asked, and the list is painted with linked = false
            // from phone records alone.
            if (pairing == null) {
                main.post {
                    if (gone) return@post
                    paint(FlightRecords.merge(local, null, sn), partial, 0, current,
                        linked = false, reached = false, asking = false, older = false)
                }
                return@execute
            }

            val client = MccClient(pairing, App.userAgent())
            var controller = ""
            try { controller = MsdkSerials.read().controller } catch (t: Throwable) {
                // No SDK answer: no controller serial.
            }
            client.setRcSerial(controller)
            val first = FlightRecords.merge(local, null, sn)
            // FirstLook receives a paint of phone-only records marked as asking. Each later server
            // paint calls quick.answered() before painting.
            val quick = FirstLook(main) {
                if (gone) return@FirstLook
                paint(first, partial, 0, current, linked = true, reached = false,
                    asking = true, older = false)
            }
            quick.start()

            // The same 0/2/5 s waits as asked, written inline because the first try is painted
            // even when it fails, which asked cannot do.
            for ((i, giveAfter) in listOf(0L, 2000L, 5000L).withIndex()) {
                if (gone) return@execute
                if (giveAfter > 0) {
                    try { Thread.sleep(giveAfter) } catch (e: InterruptedException) { return@execute }
                }
                val mine = client.controllerDrones()
                val drones = FlightRecords.drones(mine?.first, local)
                sn = FlightRecords.pickDrone(drones, current, chosen)
                // No drone picked means no flight request; got stays null.
                val got = if (sn.isBlank()) null else client.droneFlightsAndGroups(sn)
                val flights = got?.first
                val gotGroups = got?.second ?: emptyList()
                // A 4xx answer to the flights request counts as the server not holding them. It is
                // shown as older and is not retried.
                val notThere = flights == null
                        && client.lastFlightsCode in 400..499
                // For example, a controller list that came back, a serial "X" and null flights
                // with code 503 give failed = true, so the loop waits and asks again.
                val failed = !notThere && (mine == null || (sn.isNotBlank() && flights == null))
                askFailed = failed
                // Later tries paint only when they succeed, so a failed retry never replaces what
                // the first try showed.
                if (i == 0 || !failed) {
                    val merged = FlightRecords.merge(local, flights, sn)
                    val offSite = if (flights != null) client.lastHiddenLine else ""
                    val unread = mine?.second ?: 0
                    val reached = flights != null
                    main.post {
                        quick.answered()
                        if (gone) return@post
                        paint(
                            merged, drones, unread, current,
                            linked = true, reached = reached, asking = false,
                            older = notThere, groups = gotGroups, hidden = offSite,
                        )
                    }
                }
                if (!failed) return@execute
            }
        }
    }

    /**
     * Stores a replay of this call, then hands drawing to listGuard.show, which runs the block
     * (possibly later). sn, chosen and dates are read when the block runs, not when paint was
     * called.
     */
    private fun paint(
        all: List<RecordLine>, drones: List<FlightRecords.Drone>, unread: Int,
        current: String, linked: Boolean, reached: Boolean, asking: Boolean,
        older: Boolean, groups: List<FlightRecords.RecordGroup> = emptyList(),
        hidden: String = "",
    ) {
        paintAgain = {
            paint(all, drones, unread, current, linked, reached, asking, older, groups, hidden)
        }
        listGuard.show {
            if (gone) return@show
            val state = listOf(all, drones, unread, current, linked, reached,
                asking, older, sn, chosen, dates, groups, hidden)
            if (state == paintedState) return@show
            paintedState = state
            this.groups = groups
            allLines = all
            this.hiddenLine.text = hidden
            this.hiddenLine.visibility =
                if (hidden.isNotBlank() && !asking) View.VISIBLE else View.GONE
            repaint(all, drones, unread, current, linked, reached, asking, older)
            // Tells the guard the list changed, but only while the list itself is on screen.
            if (detailMap == null) listGuard.moved(SystemClock.uptimeMillis())
        }
    }

    private fun repaint(
        all: List<RecordLine>, drones: List<FlightRecords.Drone>, unread: Int,
        current: String, linked: Boolean, reached: Boolean, asking: Boolean,
        older: Boolean,
    ) {
        // Finds the shown drone by comparing sn16 of both serials. Otherwise it builds one from
        // the serial and a matching record's aircraft name, or "Aircraft" when no record matches.
        val drone = drones.find { sn.isNotBlank() && FlightRecords.sn16(it.sn) == FlightRecords.sn16(sn) }
            ?: if (sn.isBlank()) null else FlightRecords.Drone(
                sn,
                all.find { FlightRecords.sn16(it.sn) == FlightRecords.sn16(sn) }?.aircraft ?: "Aircraft",
                null, "",
            )

        picker.removeAllViews()
        // The picker is hidden with no drones, shows a plain label for one drone, and shows one
        // button per drone for more than one.
        picker.visibility = if (drones.isEmpty()) View.GONE else View.VISIBLE
        if (drones.size == 1) {
            picker.addView(RecordsLayout.droneLabel(this, density, FlightRecords.pickerName(drones[0], drones)))
        }
        if (drones.size > 1) {
            for (d in drones) {
                val btn = Button(this).apply {
                    text = FlightRecords.pickerName(d, drones); textSize = 16f
                    minHeight = px(52); setPadding(px(18), 0, px(18), 0)
                    CockpitUi.style(
                        this,
                        if (FlightRecords.sn16(d.sn) == FlightRecords.sn16(sn)) CockpitUi.Kind.PRIMARY
                        else CockpitUi.Kind.SECONDARY,
                        density
                    )
                    // Tapping the drone already shown does nothing. Another drone is remembered in
                    // chosen, paintedState is cleared so the next paint cannot be skipped, and a
                    // new load starts.
                    setOnClickListener {
                        if (FlightRecords.sn16(d.sn) != FlightRecords.sn16(sn)) {
                            chosen = d.sn; paintedState = null
                            status.text = "Reading the flight records…"
                            listBox.removeAllViews()
                            load()
                        }
                    }
                }
                picker.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(52)).apply {
                    rightMargin = px(10)
                })
            }
        }

        // The unread line shows only when unread is above zero; the text below picks singular or
        // plural.
        unreadLine.visibility = if (unread > 0) View.VISIBLE else View.GONE
        unreadLine.text = if (unread == 1) "1 record from this controller could not be read yet."
            else "$unread records from this controller could not be read yet."

        // True when the connected aircraft is the drone being shown.
        val live = current.isNotBlank() && FlightRecords.sn16(current) == FlightRecords.sn16(sn)
        val shown = FlightRecords.inDates(all, dates, System.currentTimeMillis())
        val heading = if (asking) "Reading the flight records…"
            else FlightRecords.heading(
                shown.size, drone, linked, reached, live,
                picked = chosen != null, older = older,
                total = all.size, dates = dates,
            )
        // For example, heading "Flights 1ABC" with serial "1ABC" gives suffix 7, so the span
        // covers characters 8 to 12. A heading without " serial" keeps plain text.
        val suffix = if (drone == null) -1 else heading.indexOf(" " + drone.sn)
        // The serial in the heading is drawn smaller.
        status.text = if (suffix < 0) heading else
            SpannableString(heading).apply {
                setSpan(RelativeSizeSpan(0.8f), suffix + 1, suffix + 1 + drone!!.sn.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

        // Keep the row the reader was looking at in place after the rebuild.
        val anchor = RecordsLayout.anchor(listPage, listBox)
        // The anchor is taken before the rows are removed. The listener removes itself, so the
        // restore runs once, on the first draw after the new rows are laid out.
        if (anchor != null) listPage.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                listPage.viewTreeObserver.removeOnPreDrawListener(this)
                RecordsLayout.restore(listPage, listBox, anchor, RecordsLayout::sameFlight)
                return true
            }
        })

        // Date filter only for history.
        datesBox.removeAllViews()
        // The date row appears only when there is any history.
        datesBox.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
        if (all.isNotEmpty()) {
            datesBox.addView(RecordsLayout.dateRow(this, density, dates) { days ->
                if (days != dates) { dates = days; paintAgain?.invoke() }
            })
        }
        listBox.removeAllViews()
        // "No flights yet." shows only when there are no records at all, nothing is being read,
        // and a drone is known.
        if (all.isEmpty() && !asking && drone != null) {
            listBox.addView(TextView(this).apply {
                text = "No flights yet."; textSize = 16f
                setTextColor(HelmTheme.ink)
            })
        }
        // Empty filter = filtered message.
        // Never shared with empty history.
        if (all.isNotEmpty() && shown.isEmpty()) {
            listBox.addView(TextView(this).apply {
                text = "No flights in these dates."; textSize = 16f
                setTextColor(HelmTheme.ink); setPadding(0, px(8), 0, 0)
            })
        }
        // Group entries and single flights come from entries in one ordered pass. Each row's tag
        // holds its group or record, and a tap opens the matching map screen.
        for (e in FlightRecords.entries(shown, groups)) when (e) {
            is FlightRecords.Entry.Group ->
                listBox.addView(RecordsLayout.groupRow(
                    this, density, e.group, e.members.size,
                    { whenFmt.format(Date(it)) },
                    { dayFmt.format(Date(it)) },
                ).apply { tag = e.group; setOnClickListener { openGroup(e.group) } },
                    RecordsLayout.rowParams(density))
            else -> {
                val r = (e as FlightRecords.Entry.One).line
                val time = r.airS.let { FlightHud.minSec(it) + " in the air" }
                val dist = r.distanceM?.let { FlightHud.distance(it) }
                val alt = r.maxH?.let { "up to " + FlightHud.height(it) }
                // A missing end shows as "?". For example, batStart 80 and batEnd null give
                // "battery 80% to ?%".
                val bat = if (r.batStart != null || r.batEnd != null)
                    "battery ${r.batStart ?: "?"}% to ${r.batEnd ?: "?"}%" else null
                val facts = listOf(r.aircraft, r.source, time, dist, alt, bat)
                    .mapNotNull { it }.joinToString(" · ")
                // No job line when the job is unknown.
                val line = r.job?.let {
                    if (it.isEmpty()) "Not on a job yet" else "On job: $it"
                }
                val row = RecordsLayout.row(this, density, whenFmt.format(Date(r.startMs)),
                    facts, line, notOnJob = r.job.isNullOrEmpty())
                row.tag = r
                row.setOnClickListener { open(r) }
                listBox.addView(row, RecordsLayout.rowParams(density))
            }
        }
    }

    /**
     * Builds the single-flight screen: map on the left, panel on the right. It fills the panel
     * from the phone's copy at once, then fetches the server's copy on io when possible.
     */
    private fun open(r: RecordLine) {
        val pairing = App.store(this).pairing()

        // Opened from a group panel: the group's scroll is saved and its map destroyed, and
        // groupNow is kept so close returns to the group.
        if (groupNow != null && !flightOpen) {
            // A flight opened from a group: remember the group's place.
            groupScrollY = groupSide?.scrollY ?: 0
            detailMap?.let { try { it.destroy() } catch (t: Throwable) {} }
            detailMap = null
        } else if (detailMap == null) {
            listScrollY = listPage.scrollY; groupNow = null
        }
        flightOpen = true
        val map = DcMap(this, Uri.parse(WebPolicy.siteBase(pairing?.url)), 1f, true)
        map.cover(true)
        // The new map becomes detailMap, so a fetch that finishes after the user leaves can see it
        // is stale.
        detailMap = map

        val side = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(16), px(12), px(16), px(16))
        }
        for (v in RecordsLayout.flightTop(this, density,
            dayFmt.format(Date(r.startMs)),
            timeFmt.format(Date(r.startMs)),
            r.aircraft, r.source) { close() }) side.addView(v)

        val inGroup = FlightRecords.groupOfFlight(r.serverId, groups)
        if (inGroup != null) {
            side.addView(RecordsLayout.flownOn(
                this, density, inGroup, { whenFmt.format(Date(it)) },
            ) {
                // The group link returns by close when it is the group this flight came from.
                // Otherwise it destroys this map and opens the other group.
                if (groupNow?.id == inGroup.id) close() else {
                    flightOpen = false
                    detailMap?.let { try { it.destroy() } catch (t: Throwable) {} }
                    detailMap = null
                    openGroup(inGroup)
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(4) })
        }

        val (jumpRow, jumps) = RecordsLayout.jumpRow(this, density)
        side.addView(jumpRow, RecordsLayout.jumpRowParams(density))

        val lineBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        side.addView(lineBox)
        // Shared by both openFill calls for this flight. flightTick keeps the last marker move
        // time across the refill, so throttling carries over.
        val toFlight = SimpleDateFormat("h:mm:ss a", Locale.getDefault())
        val flightTick = longArrayOf(0L)
        val depthBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        side.addView(depthBox)
        val detailBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val detailsTitle = TextView(this).apply {
            text = "Details"; textSize = 17f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(HelmTheme.ink); setPadding(0, px(18), 0, px(2))
        }
        side.addView(detailsTitle)
        side.addView(detailBox)

        val sideScroll = ScrollView(this).apply {
            setBackgroundColor(HelmTheme.bg); addView(side)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(HelmTheme.bg)
            addView(map, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.3f))
            addView(sideScroll, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        })
        // The phone's copy first; the server's copy fills in again when it comes.
        val localDoc = r.localPath?.let {
            try { JSONObject(File(it).readText()) } catch (e: Exception) { null }
        }
        openFill(detailBox, r, map, lineBox, depthBox, jumps, toFlight, side, sideScroll, side,
            detailsTitle, flightTick, server = null, local = localDoc)

        val sid = r.serverId
        // The server copy is fetched only with a server id, a pairing and a picked drone.
        // Otherwise the phone's copy stays.
        if (sid == null || pairing == null || sn.isBlank()) return
        io.execute {
            val got = asked { MccClient(pairing, App.userAgent()).droneFlight(sid, sn) }
                ?: return@execute
            main.post {
                // Dropped when the page is gone or another screen has replaced this map.
                if (gone || detailMap !== map) return@post
                openFill(detailBox, r, map, lineBox, depthBox, jumps, toFlight, side, sideScroll, side,
                    detailsTitle, flightTick, server = got, local = localDoc)
            }
        }
    }

    /** Distance from the top of [ancestor] down to [v]. */
    private fun ViewGroup.topIn(ancestor: ViewGroup, v: View): Int {
        // Adds each view's top while climbing parents until ancestor. For example, a title at top
        // 40 inside a box at top 300 gives 340.
        var y = 0
        var view: View? = v
        while (view != null && view !== ancestor) {
            y += view.top
            view = view.parent as? View
        }
        return y
    }

    private fun openFill(
        box: LinearLayout, r: RecordLine, map: DcMap, lineBox: LinearLayout,
        depthBox: LinearLayout, jumps: LinearLayout, toFlight: SimpleDateFormat,
        side: ViewGroup, sideScroll: ScrollView, split: ViewGroup,
        detailsTitle: View, flightTick: LongArray,
        server: JSONObject?, local: JSONObject?,
    ) {
        // Called once with the phone copy and again with the server copy. Every box is cleared
        // first, so the second call replaces rather than appends.
        val depth = FlightDepth.of(server, local)
        box.removeAllViews()
        for ((label, value) in FlightRecords.rows(
            r, server, local, batteryBlock = depth?.batteries?.isNotEmpty() == true,
        ) { whenFmt.format(Date(it)) }) {
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, px(5), 0, px(5))
                addView(TextView(this@RecordsActivity).apply {
                    text = label; textSize = 12f; setTextColor(RoutesActivity.MUTED)
                })
                addView(TextView(this@RecordsActivity).apply {
                    text = value; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                    setTextColor(HelmTheme.ink)
                })
            })
        }
        // The server's path first, else the phone's; with neither, a line says why.
        val pts = FlightRecords.points(server).ifEmpty { FlightRecords.points(local) }
        val takeoff = server?.optJSONObject("takeoff") ?: local?.optJSONObject("takeoff")
        // optDouble gives NaN for a missing key, so a takeoff without coordinates passes null to
        // flightPath.
        val lat = takeoff?.optDouble("lat")?.takeUnless { it.isNaN() || it.isInfinite() }
        val lng = takeoff?.optDouble("lng")?.takeUnless { it.isNaN() || it.isInfinite() }
        map.flightPath(pts, if (lat != null && lng != null) lat to lng else null)
        lineBox.removeAllViews()
        // Fewer than two points cannot draw a line, so the reason is shown instead.
        if (pts.size < 2) lineBox.addView(TextView(this).apply {
            text = "This record has no flight line " +
                "(no GPS fix during the flight, or the record carries none)."
            textSize = 13f; setTextColor(0xFF8A5A00.toInt()); setPadding(0, px(8), 0, 0)
        })

        // Scrubbing moves the map's marker at most every 100 ms.
        depthBox.removeAllViews()
        val depthUi = depth?.let {
            FlightDepthView(this, density, it, clock = { s ->
                toFlight.format(Date(r.startMs + (s * 1000L).toLong()))
            }) { t ->
                val now = SystemClock.uptimeMillis()
                // For example, scrub events every 30 ms move the marker only when 100 ms have
                // passed since the last move.
                if (now - flightTick[0] >= 100L) {
                    flightTick[0] = now
                    map.flightAt(it.atJs(t))
                }
            }
        }
        if (depthUi != null) depthBox.addView(depthUi)

        jumps.removeAllViews()
        // Jump buttons only when there is more than one section.
        val sections = LinkedHashMap<String, View>()
        if (depthUi != null) sections.putAll(depthUi.sections)
        sections["Details"] = detailsTitle
        // Sections keep insertion order, with depth sections first and Details last. Since Details
        // is always present, buttons appear only when the depth view adds sections, and the last
        // button gets its own params.
        if (sections.size > 1) for ((i, e) in sections.entries.withIndex()) {
            jumps.addView(RecordsLayout.jumpButton(this, density, e.key).apply {
                setOnClickListener {
                    // Scrolls so the section sits 8 dp below the top, never past 0.
                    sideScroll.smoothScrollTo(0,
                        (split.topIn(side, e.value) - px(8)).coerceAtLeast(0))
                }
            }, RecordsLayout.jumpParams(density, i == sections.size - 1))
        }
    }

    private fun drawGroup(map: DcMap, note: TextView, lines: GroupLines) {
        map.flightPaths(lines.paths)
        // Only paths with more than one point count as drawn lines.
        val drawn = lines.paths.count { it.size > 1 }
        note.text = if (drawn > 0)
            "Each flight's line is on the map in its colour, numbered at its start and where it stopped."
        else "These records carry no flight lines."
    }

    /** All flights of a group on one map. */
    private fun openGroup(g: FlightRecords.RecordGroup) {
        val pairing = App.store(this).pairing()
        // Only an open from the list remembers the list's place.
        if (detailMap == null && groupNow == null) listScrollY = listPage.scrollY
        // Coming back to the same group from one of its flights restores the panel's scroll.
        val sameGroup = groupNow?.id == g.id
        groupNow = g
        flightOpen = false

        // Flights of the group, oldest first.
        val lines = allLines.filter { it.serverId != null && it.serverId in g.ids }
            .sortedBy { it.startMs }

        val map = DcMap(this, Uri.parse(WebPolicy.siteBase(pairing?.url)), 1f, true)
        map.cover(true)
        detailMap = map
        // Handles only "path" taps on this map while this group is still shown, and opens the
        // tapped flight.
        map.onCockpitEvent = onCockpitEvent@{ kind, json ->
            if (kind != "path" || gone || detailMap !== map || groupNow?.id != g.id) return@onCockpitEvent
            val i = FlightRecords.pathTapped(json, lines.size) ?: return@onCockpitEvent
            open(lines[i])
        }

        val (panel, note) = RecordsLayout.groupPanel(this, density, g, lines,
            { whenFmt.format(Date(it)) },
            { l -> FlightRecords.flightTie(g, l.serverId) { ms ->
                SimpleDateFormat("h:mm:ss a", Locale.getDefault())
                    .format(Date(ms))
            } },
            { close() }, { open(it) })
        val scroll = ScrollView(this).apply {
            setBackgroundColor(HelmTheme.bg); addView(panel)
        }
        groupSide = scroll
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(HelmTheme.bg)
            addView(map, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.3f))
            addView(scroll, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        })

        if (sameGroup) scroll.post { scroll.scrollTo(0, groupScrollY) }

        map.holdForLines = 1
        // A cached group draws at once and skips fetching.
        groupPaths[g.id]?.let { drawGroup(map, note, it); return }
        io.execute {
            val client = if (pairing != null) MccClient(pairing, App.userAgent()) else null
            val pool = Executors.newFixedThreadPool(3) { r ->
                Thread(r, "helm-records-group").apply { isDaemon = true }
            }
            // At most 50 flights are fetched. Results are collected in submission order, so path i
            // belongs to lines[i].
            val runs = try {
                lines.take(50).map { l ->
                    pool.submit<List<DoubleArray>> {
                        val server = if (client == null || l.serverId == null || sn.isBlank()) null
                            else asked { client.droneFlight(l.serverId, sn) }
                        val local = l.localPath?.let {
                            try { JSONObject(File(it).readText()) }
                            catch (e: Exception) { null }
                        }
                        FlightRecords.points(server).ifEmpty { FlightRecords.points(local) }
                    }
                }.map {
                    try { it.get() }
                    catch (e: InterruptedException) { pool.shutdownNow(); return@execute }
                    catch (e: Exception) { emptyList() }
                }
            } finally { pool.shutdown() }
            val loaded = GroupLines(runs)
            main.post {
                if (gone || detailMap !== map) return@post
                // Cached only when the answer arrives while this map is still shown.
                groupPaths[g.id] = loaded
                drawGroup(map, note, loaded)
            }
        }
    }

    /**
     * Destroys the current map, then returns to the group when the flight came from one, or else
     * to the list with its scroll restored after layout.
     */
    private fun close() {
        detailMap?.let { try { it.destroy() } catch (t: Throwable) {} }
        detailMap = null
        listGuard.moved(SystemClock.uptimeMillis())

        // A flight opened from a group goes back to that group.
        groupNow?.takeIf { flightOpen }?.let { g ->
            flightOpen = false
            openGroup(g)
            return
        }

        flightOpen = false
        groupNow = null
        groupSide = null
        setContentView(listScreen)
        listPage.post { listPage.scrollTo(0, listScrollY) }
    }

    /**
     * Touches are swallowed only when the guard asks and the list or a group panel, not a flight,
     * is showing. A lifted action is posted to run after this dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val swallow = listGuard.swallow(ev.actionMasked, SystemClock.uptimeMillis()) &&
            (detailMap == null || groupNow != null && !flightOpen)
        val handled = if (swallow) true else super.dispatchTouchEvent(ev)
        // Run the lifted action after this touch has been dispatched.
        listGuard.lifted()?.let { lift -> main.post { lift() } }
        return handled
    }

    /**
     * Back closes a map screen first; only the list screen leaves the page.
     */
    @Deprecated("Activity back")
    override fun onBackPressed() { if (detailMap != null) close() else super.onBackPressed() }

    override fun onDestroy() {
        // Set before stopping io, so blocks posted by interrupted work are dropped.
        gone = true
        detailMap?.let { try { it.destroy() } catch (t: Throwable) {} }
        // Interrupts sleeping retries, which both load and asked treat as a signal to stop.
        io.shutdownNow()
        super.onDestroy()
    }

    override fun onResume() { super.onResume(); Fullscreen.on(this)
        // A failed load is retried on return, but only on the list screen.
        if (askFailed && detailMap == null) { askFailed = false; load() }
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus) Fullscreen.on(this)
    }

}
