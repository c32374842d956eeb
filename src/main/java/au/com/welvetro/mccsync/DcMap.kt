package au.com.welvetro.mccsync

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Radar's map page in a WebView, driven through the page's window.odCockpit API. A RouteView drawing
 * of the route stands in whenever the page is not shown.
 */
class DcMap(context: Context, private val host: Uri?, private val scale: Float,
            /** True for the flight-record view: theme colours, and the page is asked for record=1. */
            private val record: Boolean = false) : FrameLayout(context) {
    /** The route drawing, shown until the page is ready and whenever it fails. */
    val fallback = RouteView(context).apply { fill = true }

    /**
     * WebView creation can throw where no WebView provider is usable. The view is then null and
     * only the route drawing shows.
     */
    private var web: WebView? = if (host != null) (try { WebView(context) } catch (_: Throwable) { null }) else null
    private val note = TextView(context)
    private val tools = LinearLayout(context)
    private val modeBtn = MapButton(context, "3D terrain")
    private val lockBtn = MapButton(context, "Map lock")
    private val recentreBtn = MapButton(context, "Recentre")
    private val layersBtn = MapButton(context, "Layers")
    /** Clears the flown track off the map. Only shows while there is a track. */
    private val eraserBtn = MapButton(context, "Clear the flown track")
    /** The find-place pill above the tools, and the bar it opens. Searches go through the page's odCockpit.place API. */
    private val searchBtn = MapButton(context, "Search location")
    private val searchBar = MapSearchBar(context)
    /** Where the search pill and the tool column currently sit, in dp. */
    private var searchStack = MapSearchRules.Stack(9f, 7f, 76f)
    private var searchSeq = -1
    private var searchQ = ""
    /**
     * d0 is plain density, used for the tool layout in dp. d also applies scale, for the note.
     */
    private val d0 = resources.displayMetrics.density
    // The tap layer above a mini map. Off until tapToSwap is set.
    private val swapCatcher = View(context)
    private val main = Handler(Looper.getMainLooper())
    private val d = resources.displayMetrics.density * scale
    private var trackGen = -1

    var aircraft: Aircraft? = null
    private var ready = false
    @Volatile var early = false
        private set
    private var loaded = false
    private var failed = false
    private var destroyed = false
    private var retries = 0
    /** The page's state saved when its renderer died, put back once the rebuilt page is ready. */
    private var restoreState: MapState? = null
    /** Consecutive renderer losses, so the rebuilds back off instead of looping. */
    private var lostCount = 0
    /** When the last renderer was lost. Losses far apart are not counted as a loop. */
    private var lostAt = 0L
    private var covered = false
    /** The keyboard is up; the tools hide unless the search bar is open. */
    private var keyboardAway = false
    private var polls = 0
    private var noteCovered = false
    private var noteIsPill: Boolean? = null
    private var noteText: String? = null
    private var centredOnRc = false
    private var marksJob: String? = null
    private var minimapNow: Boolean? = null

    /** null until the page has reported its map state. */
    var mapState: MapState? = null
        private set
    /** Fit the page to the route each time a new route is sent. */
    var fitToRoute = false
    var onMapState: ((MapState) -> Unit)? = null
    var onClearTrack: (() -> Unit)? = null
    var onCockpitEvent: ((String, String) -> Unit)? = null
    var onPageSay: ((String?) -> Unit)? = null
    var onToolsMoved: (() -> Unit)? = null
    /** A tap on the map swaps it with the main view. Set, it turns the map into a mini map. */
    var tapToSwap: (() -> Unit)? = null
        set(v) { field = v; swapCatcher.visibility = if (v != null) VISIBLE else GONE; showTools(); applyMini() }

    /** The page is loaded and drawing. */
    val radarReady get() = ready

    /** Counted so a renderer restart can be checked. */
    var rebuilds = 0
        private set

    /** Last inset sent, so an unchanged one is not re-sent. */
    private var insetsSent: String? = null
    /** Last inset asked for, re-sent when the page reloads. */
    private var insetsWanted: String? = null
    private var prefsSent: String? = null
    private var prefsWanted: String? = null
    /** The recorded path script, re-sent when the page becomes ready. */
    private var pathWanted: String? = null
    private var routesWanted: String? = null
    /** True once the page reported the mission drawn. */
    @Volatile var missionDrawn = false
        private set
    private var groupLines: List<List<DoubleArray>>? = null
    @Volatile var holdForLines = 0
    /** The route last sent, so it is only sent again when it changes. */
    private var lastRoute: CockpitRoute? = null
    /** The last live state, for recentre. */
    private var lastSt: AircraftState? = null
    /** The mini map's scaled fit, or null while it fills its space. */
    private var miniFit: MiniMapFit.Fit? = null
    var miniFps = 0
        set(v) { field = v; sendMiniFps() }
    private var factsAt = 0L
    /** When the page state was last read. */
    private var stateAt = 0L
    private var visualSeq = 0L
    private var trackSent = 0
    private var trackBusy = false
    private var trackCleared = false
    private var zBusy = false
    private var zLat: Double? = null
    private var zLng: Double? = null
    private var zAt = 0L
    private var zonesJson: String? = null
    private var zonesSent: String? = null
    var lastHeightText: String? = null
        private set
    var heightCalls = 0
        private set

    init {
        setBackgroundColor(if (record) HelmTheme.bg else 0xFF0A1620.toInt())
        // The record view draws the route in the theme's colours.
        if (record) { fallback.display = HelmTheme.bg; fallback.trackColour(HelmTheme.ink) }
        // Outside the record view the route drawing sits under the page; in it, setUpWeb adds it above
        // the page until the tiles are in.
        if (!record || web == null) addView(fallback, LayoutParams(-1, -1))
        web?.let { setUpWeb(it, -1) }

        // The tool column, top right, hidden until the page is ready.
        tools.orientation = LinearLayout.VERTICAL
        tools.visibility = GONE
        // place numbers the button's row in the column, and the search pill is 0.
        lockBtn.place = 1; layersBtn.place = 2; eraserBtn.place = 3
        val layers = MapButton.LAYERS
        layersBtn.icon(*layers); SharedIcons.get(context, "layers")?.let { layersBtn.glyph(it.d, it.viewport, it.translateY, it.stroke) }
        // The page's layers panel opens beside the button.
        layersBtn.setOnClickListener { val open = !(mapState?.layersOpen ?: false); js(MapState.layersJs(open, layersAnchor())); mapState = (mapState ?: MapState()).copy(layersOpen = open); showState(); readStateSoon() }
        eraserBtn.icon(*MapButton.ERASER)
        eraserBtn.setOnClickListener { onClearTrack?.invoke() }
        modeBtn.text = "3D"
        modeBtn.setOnClickListener { val on = !(mapState?.mode3d ?: false); js(MapState.modeJs(on)); mapState = (mapState ?: MapState()).copy(mode3d = on); showState(); readStateSoon(); log3d() }
        // The lock button is a padlock: shut is locked, open is free.
        lockBtn.icon(*MapButton.UNLOCKED)
        lockBtn.setOnClickListener { val lock = !(mapState?.lock ?: false); js(MapState.lockJs(lock)); mapState = (mapState ?: MapState()).copy(lock = lock); showState(); readStateSoon() }
        recentreBtn.iconStyled(false, 2.4f, *MapButton.FOLLOW_OFF)
        recentreBtn.setOnClickListener { recentre(); readStateSoon() }
        addTool(lockBtn, false); addTool(layersBtn, false); addTool(eraserBtn, false); addTool(recentreBtn); addTool(modeBtn)
        addView(tools, LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply { marginEnd = dp0(7f); topMargin = dp0(searchStack.columnTop) })
        // Find place, just above the tools.
        searchBtn.place = 0; searchBtn.icon(*MapSearchRules.ICON); searchBtn.visibility = GONE; searchBtn.setOnClickListener { openSearch() }
        addView(searchBtn, LayoutParams(dp0(44f), dp0(44f), Gravity.TOP or Gravity.END).apply { marginEnd = dp0(searchStack.searchRight); topMargin = dp0(searchStack.searchTop) })
        addView(searchBar, LayoutParams(dp0(300f), -2, Gravity.TOP or Gravity.END).apply { marginEnd = dp0(searchStack.searchRight); topMargin = dp0(searchStack.searchTop) })
        searchBar.onText = { searchTyped(it) }
        searchBar.onSearchKey = { searchBar.keyboard(false); searchNow() }
        searchBar.onPick = { p -> js(MapSearchRules.goJs(p.lat, p.lng, p.zoom)); closeSearch(); readStateSoon() }
        searchBar.onCancel = { closeSearch() }

        // Re-place the search pill when the tool column changes height.
        tools.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom -> if (bottom - top != oldBottom - oldTop) main.post { placeSearch() } }

        note.textSize = 10f * scale
        note.setTextColor(0xFFFFFFFF.toInt())
        note.setBackgroundColor(0xAA000000.toInt())
        note.setPadding(px(6f), px(2f), px(6f), px(2f))
        note.visibility = GONE
        addView(note, LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        swapCatcher.visibility = GONE
        swapCatcher.isClickable = true
        swapCatcher.setOnClickListener { tapToSwap?.invoke() }
        addView(swapCatcher, LayoutParams(-1, -1))
        // A null host shows no note. A host without a usable WebView shows NO_WEBVIEW.
        showNote(if (web == null) (if (host != null) NO_WEBVIEW else null) else LOADING)
    }

    private val marksTick = Runnable { marksAsk() }
    private val searchTick = Runnable { searchNow() }
    private val searchPoll = object : Runnable { override fun run() {
        val w = web ?: return
        if (!searchBar.isOpen || searchSeq < 0 || !ready) return
        val s = this
        w.evaluateJavascript("(function(){try{return window.odCockpit&&typeof window.odCockpit.placeResult==='function'?window.odCockpit.placeResult():null;}catch(e){return null;}})()") { raw ->
            val r = MapSearchRules.parse(raw)
            if (searchBar.isOpen && r != null && r.seq == searchSeq) {
                // A reply for another search sequence, or a null one, keeps polling as well. Polls
                // are 250 ms apart and capped at 60, about 15 s per search.
                if (r.done) searchBar.show(r.rows, searchQ, r.rows.isEmpty())
                else if (++polls < 60) main.postDelayed(s, 250L)
            } else if (searchBar.isOpen && ++polls < 60) main.postDelayed(s, 250L)
        } } }
    private val factsTick = Runnable { mapFacts() }
    /** The work site, the job facts, the air traffic and the mission last sent; "-" means none yet. */
    private var siteSent: String? = "-"
    private var factsSent: String? = "-"
    private var airSent: String? = "-"
    private var missionSent: String? = "-"
    private var trackShown = true

    /** The URL opened, with the start point the map should show first. */
    private fun pageUrl(h: Uri): String {
        val app = context.applicationContext as? App
        val aircraft = app?.aircraft?.state()
        return WebPolicy.droneCheckCockpitUrl(h.toString(),
            RadarStart.pick(aircraft, RadarStart.last(context)))
            .let { if (record) "$it&record=1" else it }
    }

    private fun layersAnchor(): Pair<Int, Int>? = anchorOf(layersBtn)

    /** Where a button sits, in dp from the page's right edge and top, so a page panel can open beside it. */
    private fun anchorOf(btn: View): Pair<Int, Int>? {
        val w = web ?: return null
        // Before the first layout both widths are 0, and no anchor can be worked out.
        if (btn.width == 0 || w.width == 0) return null
        val density = resources.displayMetrics.density
        val b = Rect(0, 0, btn.width, btn.height)
        val m: Rect
        try {
            offsetDescendantRectToMyCoords(btn, b)
            m = Rect(0, 0, w.width, w.height)
            offsetDescendantRectToMyCoords(w, m)
        } catch (e: Exception) {
            return null
        }
        // Page right minus button left, in px over density. For example, a page right edge at 1080
        // px, a button left at 960 px and density 3 give 40 dp. The top is clamped to 0.
        return ((m.right - b.left) / density).toInt() to ((b.top - m.top) / density).toInt().coerceAtLeast(0)
    }

    private fun dp0(v: Float) = (v * d0).roundToInt()

    private fun px(v: Float) = (v * d).roundToInt()

    private fun setUpWeb(w0: WebView, at: Int) {
        val w = w0
        w.visibility = INVISIBLE
        // The WebView is opaque so the page paints over the route drawing.
        w.setBackgroundColor(if (record) HelmTheme.bg else 0xFF000000.toInt())
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true   // the page keeps its settings in localStorage
        w.settings.allowFileAccess = false
        w.settings.allowContentAccess = false
        w.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        w.settings.setSupportMultipleWindows(false)          // a target=_blank link can't open a second WebView
        w.settings.javaScriptCanOpenWindowsAutomatically = false
        w.settings.setGeolocationEnabled(false)
        w.settings.mediaPlaybackRequiresUserGesture = true
        WebPolicy.applyWebDebug(context)
        // Third-party sites have no business setting cookies from inside the page.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, false)

        // The page talks back through this bridge. It is added before the first load.
        w.addJavascriptInterface(object {                    // runs on a WebView binder thread, not main
            @JavascriptInterface
            fun session(): String = App.runId
            @JavascriptInterface
            fun event(kind: String?, json: String?) {
                // Validate before the main-thread hand-off: an unknown kind never reaches a handler,
                // and no page can make Helm queue an unbounded payload.
                if (kind == null || kind !in setOf("route", "fly", "library", "plan", "mission", "path")) return
                // A plan may carry up to 2 000 000 characters. Every other kind is capped at 2000,
                // and a longer payload is dropped, not cut short.
                if ((json?.length ?: 0) > if (kind == "plan") 2_000_000 else 2000) return
                main.post { onCockpitEvent?.invoke(kind, json ?: "{}") }
            }
            /** The page's voice cue, spoken in this app's own voice. */
            @JavascriptInterface
            fun say(text: String?) { if ((text?.length ?: 0) > 4000) return; main.post { onPageSay?.invoke(text) } }
            /** The page's voice chip cuts the built-in voice too. */
            @JavascriptInterface
            fun hush() { BuiltInVoice.cut() }
            /** The page's voice buttons read and change the app's one voice switch. */
            @JavascriptInterface
            fun getVoice(): Boolean = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("voice_alerts", true)
            @JavascriptInterface
            fun setVoice(on: Boolean) { context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("voice_alerts", on).apply(); if (!on) BuiltInVoice.cut() }
            /** The page's unit chips read and change this device's own units. */
            @JavascriptInterface
            fun getUnits(): String = MapUnitsSync.json(Units.mode, Units.kinds(), Units.direction)
            @JavascriptInterface
            fun setUnits(json: String?) { if ((json?.length ?: 0) > 4000) return; main.post { unitsFromPage(json) } }
        }, "HelmCockpit")

        w.webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true keeps the app process alive when the renderer dies.
                rendererGone(view)   // we clean up the dead view ourselves and rebuild it
                return true
            }
            // Navigation to another origin is refused and does not open in this view.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean = !sameHost(req.url)
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) = handler.cancel()
            override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
                // Errors on images, tiles or scripts are ignored. Only the main page failing
                // counts.
                if (req.isForMainFrame) fail("page error ${error.errorCode} ${error.description}")
            }
            override fun onReceivedHttpError(view: WebView, req: WebResourceRequest, resp: WebResourceResponse) {
                if (req.isForMainFrame) fail("page answered ${resp.statusCode}")
            }
            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished can fire more than once, so only the first one in a load starts
                // polling.
                if (!loaded && !failed) { loaded = true; poll(0) }
            }
        }
        w.webChromeClient = object : WebChromeClient() {}
        w.setDownloadListener(null)   // the page cannot make Helm download a file
        // The map takes its own drags, so the parents must not steal them.
        w.setOnTouchListener { v, _ -> v.parent?.requestDisallowInterceptTouchEvent(true); false }
        // A rebuilt view goes back to the dead one's place in the child order, clamped to the
        // current count.
        if (at >= 0) addView(w, at.coerceIn(0, childCount), LayoutParams(-1, -1)) else addView(w, LayoutParams(-1, -1))
        // In the record view the route drawing lies above the page until the tiles are in.
        if (record && fallback.parent == null) addView(fallback, LayoutParams(-1, -1))
        host?.let { w.loadUrl(pageUrl(it)) }
    }

    /**
     * The WebView's renderer died. This removes the dead view and builds a new one, backing off when
     * it keeps happening. Without this the pane stays black.
     */
    private fun rendererGone(dead: WebView) {
        val at = indexOfChild(dead)
        try { (dead.parent as? ViewGroup)?.removeView(dead); dead.destroy() } catch (_: Throwable) {}
        try { Log.w("HelmWeb", "renderer gone in DcMap - rebuilding the map") } catch (_: Throwable) {}
        // A view that is no longer the current one is only removed. Only the current view starts a
        // rebuild.
        if (dead !== web) return
        web = null
        ready = false; loaded = false; failed = false; early = false
        // Keep the map's state so it can be put back once the fresh page is ready.
        mapState?.let { restoreState = it }
        // A new page has no track, so generation -1 and count 0 make the next sendTrack send the
        // whole track.
        trackGen = -1; trackSent = 0; trackBusy = false; trackCleared = false   // the page is empty, so the track must be re-sent
        fallback.visibility = VISIBLE
        showNote(LOADING)
        showTools()
        val now = SystemClock.elapsedRealtime()
        // The first loss after a quiet spell of more than two minutes starts the back-off again
        // from zero.
        if (now - lostAt > 120_000L) lostCount = 0   // losses far apart are rare events, not a loop
        lostAt = now
        // lostCount is increased after it is read, so the first rebuild waits
        // MapRebuild.delayMs(0) and each later loss waits for the next step.
        main.postDelayed({ rebuild(at) }, MapRebuild.delayMs(lostCount++))
    }

    private fun rebuild(at: Int) {
        // destroy() or an earlier rebuild may already have happened while the delay ran. In either
        // case nothing is built.
        if (destroyed || web != null || host == null) return
        val w = try { WebView(context) } catch (_: Throwable) { null }
        if (w == null) { showNote(NO_WEBVIEW); return }
        web = w
        rebuilds++
        setUpWeb(w, at)
    }

    /** Put the saved lock and 3D state back on the fresh page. */
    private fun restoreAfterRebuild() {
        val s = restoreState ?: return
        restoreState = null
        // js() refuses until ready, so the page is called directly.
        MapRebuild.restoreJs(s).forEach { web?.evaluateJavascript(it, null) }
        mapState = (mapState ?: MapState()).copy(lock = s.lock, mode3d = s.mode3d)
        showState()
    }

    private fun sameHost(u: Uri?): Boolean {
        val h = host ?: return false
        return u != null && WebPolicy.sameOrigin(h.scheme, h.host, h.port, u.scheme, u.host, u.port)
    }

    private fun poll(n: Int) {
        val w = web ?: return
        if (ready || failed) return
        // Polls run every 500 ms from poll(0), so 41 polls take about 20 s after onPageFinished.
        if (n > 40) { fail("Radar's map not ready 20 s after the page loaded"); return }
        w.evaluateJavascript(READY_JS) { raw -> pollResult(w, n, raw) }
    }

    private fun pollResult(w: WebView, n: Int, raw: String?) {
        // Replies from a WebView that has since been replaced are dropped, so a dead page cannot
        // mark the new one ready.
        if (w !== web) return
        val state = raw?.trim('"')
        if (state == "ready") {
            ready = true
            restoreAfterRebuild()
            // A rebuilt or reloaded page starts empty, so every "last sent" cache is reset and
            // everything is sent again. "-" rather than null makes even a null site, facts or
            // mission count as new.
            lastRoute = null; insetsSent = null; missionSent = "-"; prefsSent = null; zonesSent = null   // the fresh page has none of them
            siteSent = "-"; factsSent = "-"; factsAt = 0L; airSent = "-"; minimapNow?.let { minimap(it) }; sendMiniFps()
            // Relay the page's odcockpit events to the bridge.
            w.evaluateJavascript("window.HELM_CAN={importRoute:1,tabStep:1};(function(){if(window.__helmLib)return;window.__helmLib=1;['route','fly','library','plan','mission','path'].forEach(function(k){window.addEventListener('odcockpit:'+k,function(e){try{HelmCockpit.event(k,JSON.stringify(e.detail||{}))}catch(x){}})})})()", null)
            routesWanted?.let { routes(it) }
            insetsWanted?.let { insets(it) }; prefsWanted?.let { prefs(it) }
            w.visibility = VISIBLE; if (record) recordReveal(w, 0) else fallback.visibility = INVISIBLE; showNote(null); showTools(); applyMini(); main.postDelayed({ resizePage() }, 300)
            readStateSoon()
            marksStart()
            // The path goes 400 ms after ready. While holdForLines is 1, the reveal wait is
            // replaced by whatever RecordReveal.afterLines returns for the lines.
            pathWanted?.let { js -> main.postDelayed({ w.evaluateJavascript(js, null); groupLines?.let { if (holdForLines == 1) holdForLines = RecordReveal.afterLines(it) } }, 400) }
        }
        else if (state == "none" && n >= NO_MODE_POLLS) noMode()
        else main.postDelayed({ poll(n + 1) }, 500)
    }

    /** In the record view the route drawing stays over the page until its tiles are loaded. */
    private fun recordReveal(w: WebView, n: Int, held: Int = 0) {
        if (web !== w || !ready || failed) return
        // At 2 the reveal stops here, and the route drawing stays over the page.
        if (holdForLines == 2) return
        // While the lines are awaited, the check repeats every 250 ms for at most 180 tries, about
        // 45 s, before it looks at the tiles.
        if (holdForLines == 1 && held < 180) { main.postDelayed({ recordReveal(w, 0, held + 1) }, 250); return }
        if (!RecordReveal.keepWaiting(n, null)) { fallback.visibility = INVISIBLE; return }
        w.evaluateJavascript("(function(){try{var g=window.__glDcMap;return g&&typeof g.areTilesLoaded==='function'?(g.areTilesLoaded()?'in':'wait'):'none';}catch(e){return 'none';}})()") { raw ->
            if (web !== w || !ready || failed) return@evaluateJavascript
            if (RecordReveal.keepWaiting(n, raw)) main.postDelayed({ recordReveal(w, n + 1) }, 250)
            else { fallback.visibility = INVISIBLE; try { Log.i("HelmMap", "record map shown after ${n * 250L} ms (tiles: $raw)") } catch (_: Throwable) {} }
        }
    }

    /** The page did not come up. Show the route only and try again later. */
    private fun fail(why: String) {
        failed = true; ready = false
        try { Log.i("HelmMap", "Radar not shown: $why (try ${retries + 1})") } catch (_: Throwable) {}
        web?.visibility = INVISIBLE
        fallback.visibility = VISIBLE
        showNote(if (Net.online(context)) UNREACHABLE else OFFLINE)
        showTools()
        // retries is read before it is increased, so the first retry comes after 15 s and every
        // later one after 30 s.
        main.postDelayed({ retry() }, if (retries++ == 0) 15_000L else 30_000L)
    }

    /** Start showing the group's map marks: the stored ones at once, then fresh ones every minute. */
    private fun marksStart() {
        marksJob = MapMarks.job(context)
        marksPass(MapMarks.stored(context).first)
        main.removeCallbacks(marksTick)
        marksAsk()
    }

    private fun marksPass(json: String?) {
        if (json == null) return
        val js = MapMarks.js(json, marksJob) ?: return
        web?.evaluateJavascript(js) { status -> try { Log.i("HelmMap", "marks on the map: $status") } catch (_: Throwable) {} }
    }

    private fun marksAsk() {
        main.removeCallbacks(marksTick)
        if (!ready || !isAttachedToWindow) return
        // A change of job changes which marks apply, so re-draw from the stored ones first.
        val j = MapMarks.job(context)
        if (j != marksJob) { marksJob = j; marksPass(MapMarks.stored(context).first) }
        // Fetched marks are drawn only if the page is still ready when they arrive.
        MapMarks.fetch(context) { body -> main.post { if (ready) marksPass(body) } }
        main.postDelayed(marksTick, 60_000L)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The minute marks refresh runs only while the window is visible and the page is ready.
        if (visibility == VISIBLE && ready) marksAsk() else if (visibility != VISIBLE) main.removeCallbacks(marksTick)
    }

    override fun onDetachedFromWindow() { main.removeCallbacks(marksTick); super.onDetachedFromWindow() }

    /** The page loaded but has no odCockpit; try again much later in case the site is updated. */
    private fun noMode() {
        failed = true; ready = false
        try { Log.i("HelmMap", "Radar not shown: the site's Drone Check has no Helm map mode (odCockpit) (try ${retries + 1})") } catch (_: Throwable) {}
        web?.visibility = INVISIBLE
        fallback.visibility = VISIBLE
        showNote(NO_MODE)
        showTools()
        // retries is also counted here, so the logged try number goes on rising across both kinds
        // of failure.
        retries++; main.postDelayed({ retry() }, NO_MODE_RETRY_MS)
    }

    private fun retry() {
        val w = web ?: return
        // A retry reuses the current WebView. It does nothing once the page is ready, waits and
        // tries again while the view is off screen, and the next fail() posts the next try.
        if (ready || host == null) return
        if (!w.isAttachedToWindow) { main.postDelayed({ retry() }, 30_000L); return }
        failed = false; loaded = false; w.loadUrl(pageUrl(host))
    }

    private fun showTools() {
        // The tools show only when the page is ready, the map is not a mini map, nothing covers
        // it, the page's popup is clear of them, and the keyboard is down or the search bar is
        // open.
        tools.visibility = if (toolsWanted() && !underPanel() && (!keyboardAway || searchBar.isOpen)) VISIBLE else GONE
        // The search bar cannot stay open without its tools.
        if (tools.visibility != VISIBLE && searchBar.isOpen) closeSearch()
        // INVISIBLE keeps the pill's space while the bar sits in its place.
        searchBtn.visibility = if (tools.visibility == VISIBLE && !searchBar.isOpen) VISIBLE else if (searchBar.isOpen) INVISIBLE else GONE
        stepTools()
    }

    /** Fit the search pill and the tool column to the map's height, measured from the column's buttons. */
    private fun placeSearch() {
        if (searchBar.isOpen || height <= 0) return
        // The column height is the sum of each button's height and top margin, hidden buttons
        // included. Five 44 dp buttons with two 8 dp gaps give 236 dp.
        var column = 0
        for (i in 0 until tools.childCount) {
            val lp = tools.getChildAt(i).layoutParams as? LinearLayout.LayoutParams
            if (lp != null) column += lp.height + lp.topMargin
        }
        if (column <= 0) return
        val stack = MapSearchRules.stack(height / d0, column / d0)
        // An unchanged stack leaves the layout alone, so layout changes do not feed back into more
        // layouts.
        if (stack == searchStack) return
        searchStack = stack
        (tools.layoutParams as LayoutParams).topMargin = dp0(stack.columnTop)
        (searchBtn.layoutParams as LayoutParams).apply { marginEnd = dp0(stack.searchRight); topMargin = dp0(stack.searchTop) }
        (searchBar.layoutParams as LayoutParams).apply { marginEnd = dp0(stack.searchRight); topMargin = dp0(stack.searchTop) }
        tools.requestLayout()
        searchBtn.requestLayout()
        searchBar.requestLayout()
        // This is posted so the new margins are laid out before the step is measured and listeners
        // are told.
        main.post { stepTools(); onToolsMoved?.invoke() }
    }

    private fun openSearch() {
        if (!ready || searchBar.isOpen) return
        val widthDp = width / d0
        (searchBar.layoutParams as LayoutParams).width = dp0(MapSearchRules.barWidth(widthDp, searchStack.searchRight))
        searchBar.maxResultsH = MapSearchRules.resultsHeight(9, height / d0, searchStack.searchTop + 44f)
        searchSeq = -1
        searchQ = ""
        keyboardOver(true)
        searchBar.open()
        searchBar.requestLayout()
        showTools()
    }

    private fun closeSearch() {
        main.removeCallbacks(searchTick)
        main.removeCallbacks(searchPoll)
        searchSeq = -1
        searchQ = ""
        if (searchBar.isOpen) { searchBar.close(); showTools() }
        keyboardOver(false)
    }

    /** While the search bar is open the keyboard lies over the screen instead of resizing it. */
    private fun keyboardOver(on: Boolean) {
        var c: Context? = context
        // The view's context may be wrapped. It is unwrapped until an Activity is found, or null
        // when there is none.
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        val activity = c as? Activity
        Fullscreen.keyboardOver = on
        val content = activity?.findViewById<View>(android.R.id.content)
        if (content != null) {
            try {
                // When the bar closes, bottom padding left over from the keyboard is removed
                // before insets are asked for again.
                if (!on && content.paddingBottom != 0) content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, 0)
                ViewCompat.requestApplyInsets(content)
            } catch (_: Throwable) {}
        }
        if (on) {
            keyboardLog(activity, "bar opened")
            main.postDelayed({ keyboardLog(activity, "600 ms later") }, 600L)
        } else {
            keyboardLog(activity, "bar closed")
        }
    }

    private fun keyboardLog(a: Activity?, whenText: String) {
        try {
            val window = a?.window
            val content = a?.findViewById<View>(android.R.id.content)
            val ime = content?.let { ViewCompat.getRootWindowInsets(it) }?.getInsets(WindowInsetsCompat.Type.ime())?.bottom
            val mode = Integer.toHexString(window?.attributes?.softInputMode ?: -1)
            val held = Fullscreen.keyboardOver
            val contentH = content?.height ?: -1
            val padBottom = content?.paddingBottom ?: -1
            val parentH = (parent as? View)?.height ?: -1
            val mapH = height
            val windowH = window?.decorView?.height ?: -1
            Log.i("HelmMap", "search keyboard, $whenText: softInputMode=0x$mode held=$held imeInset=$ime content h=$contentH padBottom=$padBottom flight view h=$parentH map h=$mapH window h=$windowH")
        } catch (_: Throwable) {}
    }

    private fun searchTyped(t: String) {
        main.removeCallbacks(searchTick)
        if (!MapSearchRules.worthAsking(t)) {
            main.removeCallbacks(searchPoll)
            searchSeq = -1
            searchQ = ""
            searchBar.show(emptyList(), null)
            return
        }
        // Typing is debounced: the search runs 650 ms after the last change.
        main.postDelayed(searchTick, 650L)
    }

    private fun searchNow() {
        main.removeCallbacks(searchTick)
        val q = searchBar.field.text?.toString()?.trim() ?: ""
        val w = web
        if (!searchBar.isOpen || !ready || w == null || !MapSearchRules.worthAsking(q)) return
        // The same query that is already in flight is not asked again.
        if (q == searchQ && searchSeq >= 0) return
        searchQ = q
        w.evaluateJavascript(MapSearchRules.searchJs(q)) { raw ->
            val seq = raw?.trim()?.toDoubleOrNull()?.toInt() ?: -1
            // A reply for a query that has since changed is ignored, so results never show under
            // newer text.
            if (searchBar.isOpen && q == searchQ) {
                searchSeq = seq
                polls = 0
                main.removeCallbacks(searchPoll)
                if (seq >= 0) main.postDelayed(searchPoll, 250L)
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While scaled into a mini map, this view takes no touches at all, so they go on to
        // whatever lies under it.
        if (miniFit != null) return false
        // A touch outside the open search bar puts the keyboard away.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && searchBar.isOpen) {
            val r = Rect()
            searchBar.getHitRect(r)
            if (!r.contains(ev.x.toInt(), ev.y.toInt())) searchBar.keyboard(false)
        }
        return super.dispatchTouchEvent(ev)
    }

    /** How far left, in dp, the tools must step to clear the page's tab. */
    private fun toolsStep(): Float {
        val t = toolsRect()
        val s = searchRect()
        val stepTools = MapInsets.stepLeft(mapState?.tab, t[0], t[1], t[2], t[3])
        return max(stepTools, MapInsets.stepLeft(mapState?.tab, s[0], s[1], s[2], s[3]))
    }

    private fun stepTools() {
        // The step is in dp and negative to move left. For example, 12 dp at density 2 gives -24
        // px.
        val x = -toolsStep() * resources.displayMetrics.density
        searchBtn.translationX = x
        searchBar.translationX = x
        // onToolsMoved fires only on a real change, so listeners are not called on every
        // showTools.
        if (tools.translationX != x) {
            tools.translationX = x
            onToolsMoved?.invoke()
        }
    }

    private fun searchRect(): FloatArray {
        val density = resources.displayMetrics.density
        val left = web?.left ?: 0
        val top = web?.top ?: 0
        return floatArrayOf((searchBtn.left - left) / density, (searchBtn.top - top) / density,
            (searchBtn.right - left) / density, (searchBtn.bottom - top) / density)
    }

    private fun toolsWanted() = ready && tapToSwap == null && !covered

    private fun toolsRect(): FloatArray {
        val density = resources.displayMetrics.density
        val left = web?.left ?: 0
        val top = web?.top ?: 0
        return floatArrayOf((tools.left - left) / density, (tools.top - top) / density,
            (tools.right - left) / density, (tools.bottom - top) / density)
    }

    private fun underPanel(): Boolean {
        val t = toolsRect()
        return MapInsets.covered(mapState?.popup, t[0], t[1], t[2], t[3])
    }

    /** The tools and the search pill as one box in the page's dp, or null while they are hidden. */
    fun toolsBox(): MapInsets.Box? {
        if (!toolsWanted() || tools.width <= 0 || tools.height <= 0) return null
        var t = toolsRect()
        val s = searchRect()
        val step = toolsStep()
        // The search pill joins the box only when it has been laid out with some width.
        if (s[2] > s[0]) t = floatArrayOf(min(t[0], s[0]), min(t[1], s[1]), max(t[2], s[2]), max(t[3], s[3]))
        return MapInsets.Box("mapbuttons", t[0] - step, t[1], t[2] - t[0], t[3] - t[1])
    }

    fun keyboard(up: Boolean) { if (keyboardAway != up) { keyboardAway = up; showTools() } }
    /** Hides the tools while something covers the map. */
    fun cover(on: Boolean) { covered = on; showTools() }
    /** Hides the note while the route library covers it. */
    fun libraryCovered(on: Boolean) { noteCovered = on; showNote(noteText) }

    fun addTool(v: View, gap: Boolean = true) {
        val lp = LinearLayout.LayoutParams(dp0(44f), dp0(44f))
        lp.topMargin = if (gap && tools.childCount > 0) dp0(8f) else 0
        tools.addView(v, lp)
        main.post { placeSearch() }
    }

    /**
     * Calls before the page is ready are dropped, unless libraryEarly has found the library.
     * Callers that must reach a new page keep a "wanted" copy.
     */
    private fun js(code: String) { if (ready || early) web?.evaluateJavascript(code, null) }

    /** Opens the page's route library before the map is ready, if the page already offers it. */
    fun libraryEarly(done: (Boolean) -> Unit) {
        val w = web ?: return done(false)
        if (ready) return done(false)
        w.evaluateJavascript("(function(){return !!(window.odCockpit&&typeof window.odCockpit.library==='function'&&typeof window.odCockpit.routes==='function');})()") { s ->
            if (s == "true" && !ready) {
                early = true
                w.evaluateJavascript("window.HELM_CAN={importRoute:1,tabStep:1};(function(){if(window.__helmLib)return;window.__helmLib=1;['route','fly','library','plan','mission','path'].forEach(function(k){window.addEventListener('odcockpit:'+k,function(e){try{HelmCockpit.event(k,JSON.stringify(e.detail||{}))}catch(x){}})})})()", null)
                routesWanted?.let { w.evaluateJavascript("window.odCockpit.routes($it)", null) }
                w.evaluateJavascript("window.odCockpit.library('full')", null)
                w.visibility = VISIBLE
                fallback.visibility = INVISIBLE
                done(true)
                return@evaluateJavascript
            }
            done(false)
        }
    }

    fun flightPath(points: List<DoubleArray>, home: Pair<Double, Double>?) {
        // Before layout the width is 0, so 600 dp is used.
        val widthDp = (width / resources.displayMetrics.density).toInt().takeIf { it > 0 } ?: 600
        pathWanted = FlightRecords.pathJs(points, home, widthDp)
        fallback.track = points.map { it[0] to it[1] }
        if (ready) web?.evaluateJavascript(pathWanted!!, null)
    }

    fun flightPaths(paths: List<List<DoubleArray>>) {
        pathWanted = FlightRecords.pathsJs(paths)
        groupLines = paths
        // The drawing gets the first path with at least two points.
        fallback.track = (paths.firstOrNull { it.size > 1 } ?: emptyList()).map { it[0] to it[1] }
        if (ready) {
            web?.evaluateJavascript(pathWanted!!, null)
            if (holdForLines == 1) holdForLines = RecordReveal.afterLines(paths)
        }
    }

    fun flightAt(script: String?) { if (script != null && ready) web?.evaluateJavascript(script, null) }

    fun minimap(on: Boolean) {
        minimapNow = on
        FdWatch.note("flight map", if (on) "small" else "big")
        mapFacts()
        js("window.odCockpit&&typeof window.odCockpit.minimap==='function'&&window.odCockpit.minimap($on)")
    }

    private fun mapFacts() {
        main.removeCallbacks(factsTick)
        if (!ready) return
        // Counts of canvases, aircraft bodies and markers, whether the compass follows, and the
        // viewport in CSS pixels with the device pixel ratio.
        web?.evaluateJavascript("(function(){try{var q=function(s){return document.querySelectorAll(s).length};var f=0;try{f=(window.__odCompass&&window.__odCompass.isFollowing&&window.__odCompass.isFollowing())?1:0}catch(e){}return [q('canvas'),q('canvas.od-ac-body'),q('.maplibregl-marker,.leaflet-marker-icon'),f,Math.round(innerWidth),Math.round(innerHeight),Math.round((window.devicePixelRatio||1)*100)].join(',')}catch(e){return ''}})()") { FdWatch.note("flight map page", PageFacts.words(it)) }
        main.postDelayed(factsTick, 10_000)
    }

    fun planStart(type: String, inset: MapRoutesRules.Inset, done: (Boolean) -> Unit) {
        plan(MapRoutesRules.planJs(type, inset)) { done(it?.trim() == "true") }
    }

    fun planTypes(done: (String?) -> Unit) {
        plan("(function(){try{var t=window.odCockpit&&odCockpit.plan&&odCockpit.plan.types();return t?JSON.stringify(t):null;}catch(e){return null;}})()", done)
    }

    fun stateNow() { readState() }

    fun planImport(base64: String, name: String, inset: MapRoutesRules.Inset, done: (Boolean) -> Unit) {
        plan(RouteImport.importJs(base64, name, inset)) { done(it?.trim() == "true") }
    }

    fun planState(done: (String?) -> Unit) {
        plan("(function(){try{var t=window.odCockpit&&odCockpit.plan&&odCockpit.plan.state();return t?JSON.stringify(t):null;}catch(e){return null;}})()", done)
    }

    fun planSave(done: (Boolean) -> Unit) {
        plan("(function(){try{var p=window.odCockpit&&window.odCockpit.plan;return !!(p&&typeof p.save==='function'&&p.save());}catch(e){return false;}})()") {
            done(it?.trim() == "true")
            readStateSoon()
        }
    }

    fun planResult(done: (String?) -> Unit) {
        plan("(function(){try{var t=window.odCockpit&&odCockpit.plan&&odCockpit.plan.result();return t?JSON.stringify(t):null;}catch(e){return null;}})()", done)
    }

    fun planCancel() {
        plan("(function(){try{window.odCockpit&&odCockpit.plan&&odCockpit.plan.cancel();}catch(e){}return null;})()") { }
    }

    /** Runs a planner call on the page; null when the page is not ready. */
    private fun plan(js: String, done: (String?) -> Unit) {
        val w = web
        if (ready && w != null) {
            w.evaluateJavascript(js) { done(it) }
            return
        }
        // With no ready page, done runs at once on the caller's thread with null.
        done(null)
    }

    private fun readState() {
        val w = web ?: return
        if (!ready) return
        // stateAt marks the request, not the reply, so update() waits 2 s from the ask.
        stateAt = System.currentTimeMillis()
        w.evaluateJavascript("(function(){try{var c=window.odCockpit;var s=c&&typeof c.state==='function'?c.state():null;return s?JSON.stringify(s):null;}catch(e){return null;}})()") { raw ->
            if (w !== web) return@evaluateJavascript
            val state = MapState.parse(raw) ?: return@evaluateJavascript
            // onMapState fires only when the state differs from the last one read.
            val same = state == mapState
            mapState = state
            showState()
            showNote(noteText)
            if (!same) onMapState?.invoke(state)
        }
    }

    private fun readStateSoon() { main.postDelayed({ readState() }, 400L) }

    /** Logs, a few seconds after a 3D toggle, what the page reports and which WebView answered. */
    private fun log3d() {
        main.postDelayed({
            val pkg = try {
                WebView.getCurrentWebViewPackage()?.let { it.packageName + " " + it.versionName }
            } catch (_: Throwable) { null }
            web?.evaluateJavascript("(function(){try{var s=window.odCockpit&&window.odCockpit.state&&window.odCockpit.state();return s?JSON.stringify(s.mode3d===undefined?null:s.mode3d)+' mode='+s.mode:'no state';}catch(e){return 'error '+e;}})()") { s ->
                try { Log.i("HelmMap3d", "$s webview=$pkg") } catch (_: Throwable) {}
            }
        }, 3000L)
    }

    fun weatherPanel(open: Boolean, button: View? = null) {
        val own = button?.let { anchorOf(it) }
        // The panel's right edge follows the given button, and its top lines up with the lock
        // button when that can be found.
        val anchor = own?.let { it.first to (anchorOf(lockBtn)?.second ?: it.second) }
        js(MapState.weatherPanelJs(open, anchor))
        mapState = (mapState ?: MapState()).copy(weatherPanel = open); readStateSoon()
    }

    /** Where the page's plan card is, in the parent's coordinates. */
    fun planCardIn(parent: View) = boxIn(parent, mapState?.card)

    /** Where the page's time pill is, in the parent's coordinates. */
    fun timePillIn(parent: View) = boxIn(parent, mapState?.time)

    /** Where the page's popup is, in the parent's coordinates. */
    fun popupIn(parent: View) = boxIn(parent, mapState?.popup)

    private fun boxIn(parent: View, r: PopupBox?): RectF? {
        if (r == null) return null
        val w = web ?: return null
        if (!ready || w.visibility != VISIBLE || w.width == 0) return null
        val a = IntArray(2); val b = IntArray(2)
        w.getLocationInWindow(a); parent.getLocationInWindow(b)
        val d = resources.displayMetrics.density
        // The offset between page and parent plus the page's dp box times density. For example,
        // page top 100 px, parent top 40 px, box top 10 dp and density 2 give 80 px.
        return RectF(a[0] - b[0] + r.left * d, a[1] - b[1] + r.top * d, a[0] - b[0] + r.right * d, a[1] - b[1] + r.bottom * d)
    }

    fun insets(json: String) { insetsWanted = json; if (json != insetsSent && ready) { insetsSent = json; js("window.odCockpit&&typeof window.odCockpit.insets==='function'&&window.odCockpit.insets($json)") } }

    /** Apply a units change the page made, then send the settled prefs back to it. */
    private fun unitsFromPage(json: String?) {
        val s = try { App.store(context) } catch (_: Throwable) { return }
        val change = MapUnitsSync.read(json, Units.mode, s.syncedEach(), s.localEach()) ?: return
        change.preset?.let { s.setLocalUnits(it) }
        s.setLocalEach(change.local)
        change.direction?.let { s.setDirection(it) }
        prefs(MapInsets.prefsJson(Units.mode,
            context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("voice_alerts", true), Units.each, Units.direction))
    }

    /** Units and the voice switch, so the map's HUD matches the app. */
    fun prefs(json: String) { prefsWanted = json; if (json != prefsSent && ready) { prefsSent = json; js("window.odCockpit&&typeof window.odCockpit.prefs==='function'&&window.odCockpit.prefs($json)") } }

    /** The group's routes for the page's library. */
    fun routes(json: String) { routesWanted = json; if (ready || early) js("window.odCockpit&&typeof window.odCockpit.routes==='function'&&window.odCockpit.routes($json)") }

    fun library(open: Boolean, button: View? = null) { js(MapLibrary.libraryJs(open, button?.let { anchorOf(it) })); readStateSoon() }
    fun libraryFull() { js("window.odCockpit&&typeof window.odCockpit.library==='function'&&window.odCockpit.library('full')"); readStateSoon() }
    fun libraryBack(done: (Boolean) -> Unit) {
        val w = web ?: return done(false)
        if (!ready) return done(false)
        w.evaluateJavascript("(function(){try{return !!(window.odCockpit&&typeof window.odCockpit.libraryBack==='function'&&window.odCockpit.libraryBack());}catch(e){return false;}})()") { done(it == "true") }
    }
    fun showRoute(id: String?) { js(MapLibrary.showRouteJs(id)); readStateSoon() }

    /** Draws a mission on the page; painted says whether the page drew it. */
    fun mission(json: String?, painted: ((Boolean) -> Unit)? = null) {
        // An unchanged mission is not sent again. The caller gets the last answer, or false if the
        // page is gone.
        if (json == missionSent) return painted?.invoke(missionDrawn && ready && web != null) ?: Unit
        val w = web ?: return painted?.invoke(false) ?: Unit
        if (!ready) return painted?.invoke(false) ?: Unit
        // The mission counts as sent before the reply, so a repeat during the call is skipped.
        missionSent = json
        w.evaluateJavascript("(function(){try{if(window.odCockpit&&typeof window.odCockpit.mission==='function'){window.odCockpit.mission($json);return true;}}catch(e){}return false;})()") { s ->
            if (w !== web) return@evaluateJavascript
            missionDrawn = s == "true"
            painted?.invoke(missionDrawn)
        }
    }

    /** Records that the page's library opened or closed. */
    fun noteLibrary(open: Boolean) {
        mapState = (mapState ?: MapState()).copy(libraryOpen = open)
        showNote(noteText)
        onMapState?.invoke(mapState!!)
    }

    /** Sends a route into the page's own editor and opens it. */
    fun editRoute(routeJson: String, inset: MapRoutesRules.Inset, done: (Boolean) -> Unit) {
        val w = web ?: return done(false)
        if (!ready) return done(false)
        w.evaluateJavascript(MapLibrary.editRouteJs(routeJson, inset)) { done(it?.trim() == "true") }
    }

    private fun showState() {
        val s = mapState
        showTools()
        val mode3d = s?.mode3d == true
        modeBtn.text = if (mode3d) "2D" else "3D"
        modeBtn.on = mode3d
        modeBtn.label(if (mode3d) "Back to the flat 2D map" else "3D terrain")
        val locked = s?.lock == true
        lockBtn.icon(*(if (locked) MapButton.LOCKED else MapButton.UNLOCKED))
        lockBtn.on = locked
        lockBtn.label(if (locked) "Map locked north up" else "The map turns with the aircraft")
        if (s != null && s.following) recentreBtn.iconStyled(true, 0f, *MapButton.FOLLOW_ON)
        else recentreBtn.iconStyled(false, 2.4f, *MapButton.FOLLOW_OFF)
        recentreBtn.on = s != null && s.following
        recentreBtn.label(if (s != null && s.following) "Following the aircraft" else "Recentre")
        layersBtn.on = s != null && s.layersOpen
        layersBtn.label(if (s != null && s.layersOpen) "Close the layers" else "Layers")
    }

    private fun showNote(t: String?) {
        noteText = t
        noteLook(t == LOADING)
        note.text = if (t == LOADING) LOADING_PILL else t ?: ""
        // The note also hides while the library is open or covers it.
        note.visibility = if (t != null && !noteCovered && mapState?.libraryOpen != true) VISIBLE else GONE
    }

    /** The loading note is a pill at the bottom; the others are a plain strip at the top left. */
    private fun noteLook(pill: Boolean) {
        // The look is rebuilt only when the note switches between pill and strip.
        if (noteIsPill == pill) return
        noteIsPill = pill
        if (pill) {
            note.textSize = scale * 12.5f
            note.typeface = HelmFont.of(context, 800)
            note.setTextColor(HelmTheme.ink)
            // A very large radius rounds the ends fully into a pill.
            note.background = GradientDrawable().apply { cornerRadius = px(999f).toFloat(); setColor(HelmTheme.card) }
            note.setPadding(px(14f), px(7f), px(14f), px(7f))
            note.layoutParams = LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = px(LOADING_BOTTOM) }
        } else {
            note.textSize = scale * 10f
            note.typeface = Typeface.DEFAULT
            note.setTextColor(Color.WHITE)
            note.background = null
            note.setBackgroundColor(Color.argb(170, 0, 0, 0))
            note.setPadding(px(6f), px(2f), px(6f), px(2f))
            note.layoutParams = LayoutParams(-2, -2, Gravity.TOP or Gravity.START)
        }
    }

    fun heightText(t: String?) {
        // Repeats are skipped. heightCalls counts changes even while the page cannot take them.
        if (t == lastHeightText) return
        lastHeightText = t
        heightCalls++
        val w = web ?: return
        if (!ready) return
        // JSONObject.quote turns the text into a quoted JS string literal.
        w.evaluateJavascript("window.odCockpit&&typeof window.odCockpit.heightText==='function'&&window.odCockpit.heightText(${if (t == null) "null" else JSONObject.quote(t)})", null)
    }

    /** Feeds the live state to the route drawing and, once ready, to the page. */
    fun update(st: AircraftState, route: CockpitRoute?, next: Int) {
        RadarStart.remember(context, st)
        val lat = st.lat
        val lng = st.lng
        val homeLat = st.homeLat
        val homeLng = st.homeLng
        fallback.route = route
        fallback.home = if (homeLat != null && homeLng != null) homeLat to homeLng else null
        fallback.aircraft = if (lat != null && lng != null) lat to lng else null
        fallback.heading = st.heading
        fallback.nextWaypoint = next
        // The track-shown switch is read from prefs on each update.
        val show = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean(SHOW_TRACK, true)
        if (!show) {
            if (fallback.track.isNotEmpty()) fallback.track = emptyList()
        } else if (fallback.track.size != MapTrack.size()) {
            fallback.track = MapTrack.all()
        }
        // Turning the track on or off resets the counters, so the next send is full: the whole
        // track, or a clear.
        if (show != trackShown) {
            trackShown = show
            trackGen = -1
            trackSent = 0
        }
        fallback.invalidate()
        val hasTrack = show && MapTrack.size() > 0
        eraserBtn.visibility = if (hasTrack) VISIBLE else GONE
        // The layers button takes the eraser's row while the eraser is hidden.
        val layersPlace = if (hasTrack) 2 else 3
        if (layersBtn.place != layersPlace) {
            layersBtn.place = layersPlace
            layersBtn.invalidate()
        }
        // Recentre shows for a valid aircraft position or when the page reports focus.
        val canCentre = (lat != null && lng != null && RadarStart.ok(lat, lng)) || mapState?.focus == true
        recentreBtn.visibility = if (canCentre) VISIBLE else GONE
        val w = web ?: return
        if (!ready) return
        val o = JSONObject()
        o.put("aircraft", if (lat != null && lng != null && RadarStart.ok(lat, lng))
            JSONObject().put("lat", lat).put("lng", lng).put("heading", st.heading ?: 0.0).put("airborne", st.flying)
                .put("height_m", st.altitude ?: JSONObject.NULL).put("height_text", FlightHud.altText(st))
        else JSONObject.NULL)
        val site = JobContext.siteJson(context)
        if (site != siteSent) {
            siteSent = site
            w.evaluateJavascript(MapLibrary.workSiteJs(site), null)
        }
        o.put("home", if (homeLat != null && homeLng != null && RadarStart.ok(homeLat, homeLng))
            JSONObject().put("lat", homeLat).put("lng", homeLng) else JSONObject.NULL)
        // Routes are compared by identity. A new object with the same contents is still sent.
        if (route !== lastRoute) {
            lastRoute = route
            o.put("route", if (route == null) JSONObject.NULL else MapFacts.routeJson(route))
            o.put("route_height_mode", if (route == null) "" else MapFacts.routeHeightMode(route))
            o.put("safeHeight", route?.safeHeight ?: JSONObject.NULL)
            o.put("flyTo", MapFacts.flyTo(route) ?: JSONObject.NULL)
            o.put("area", if (route != null && route.area.isNotEmpty()) JSONArray().apply {
                for (ring in route.area) {
                    val points = JSONArray()
                    for ((a, b) in ring) points.put(JSONArray().put(a).put(b))
                    put(points)
                }
            } else JSONObject.NULL)
        }
        // A negative index is sent as null, meaning no next waypoint.
        o.put("next", if (next >= 0) next else JSONObject.NULL)
        val now = System.currentTimeMillis()
        o.put("working", MapFacts.working(st.flying, RouteNow.status, RouteNow.wp, RouteNow.points.size,
            st.recording, WorkNow.lastShotMs, now, RouteNow.onLeg))
        // The job and model facts change rarely, so they are sent at most every two seconds and only when changed.
        if (now - factsAt >= 2000L) {
            factsAt = now
            val job = JobContext.get(context)
            val first = job?.getOrNull(0)
            val name = if (job != null) JobContext.name(context) else null
            val facts = JSONObject().put("job", MapFacts.jobJson(first, name, JobContext.colour(context)) ?: JSONObject.NULL)
                .put("model", st.modelName.ifBlank { st.model }.ifBlank { null } ?: JSONObject.NULL).toString()
            if (facts != factsSent) {
                factsSent = facts
                // The facts go in as top-level keys beside the live state, not as one nested
                // object.
                val copy = JSONObject(facts)
                for (key in copy.keys()) o.put(key, copy.get(key))
            }
        }
        val air = MapFacts.airJson(st.traffic).toString()
        if (air != airSent) {
            airSent = air
            o.put("air", JSONArray(air))
        }
        lastSt = st
        geo(st)
        sendTrack()
        // The fit runs only when the route key was added, which means the route changed in this
        // update.
        val fit = if (fitToRoute && o.has("route") && route != null) ";$FIT_JS" else ""
        w.evaluateJavascript("window.odCockpit&&window.odCockpit.isReady&&window.odCockpit.set($o)$fit", null)
        // A mini map re-applies its hiding each update. A full map reads the page state at most
        // every 2 s.
        if (tapToSwap != null) applyMini()
        else if (System.currentTimeMillis() - stateAt > 2000L) readState()
    }

    /** Hides the page's own controls while it is a mini map, and always hides its layer controls. */
    private fun applyMini() {
        val w = web ?: return
        if (!ready) return
        // MINI_JS keeps each element's display in data-odc-hid and restores it when turned off.
        // OWN_LAYERS_JS runs after it, so the layer controls stay hidden even after that restore.
        w.evaluateJavascript(MINI_JS.replace("__ON__", if (tapToSwap != null) "true" else "false") + ";" + OWN_LAYERS_JS, null)
        w.evaluateJavascript("window.odCockpit&&typeof window.odCockpit.compactCredit==='function'&&window.odCockpit.compactCredit(${tapToSwap != null})", null)
    }

    private fun sendMiniFps() { if (ready) web?.evaluateJavascript("window.odCockpit&&typeof window.odCockpit.miniFps==='function'&&window.odCockpit.miniFps($miniFps)", null) }

    val scaledSmall get() = miniFit != null

    /** Shows the full-size map scaled down into a mini map's box, or full size again for null. */
    fun scaledInto(f: MiniMapFit.Fit?) {
        if (f == miniFit) return
        miniFit = f
        // Pivot at the top left, so the scale and the translation are both measured from the
        // view's origin.
        pivotX = 0f
        pivotY = 0f
        scaleX = f?.scale ?: 1f
        scaleY = f?.scale ?: 1f
        translationX = f?.tx ?: 0f
        translationY = f?.ty ?: 0f
        // A null fit clears the clip as well.
        clipBounds = f?.let { Rect(it.clipLeft, it.clipTop, it.clipRight, it.clipBottom) }
    }

    /** Logs when the page's first frame after a swap reaches the screen. */
    fun swapLog(t0: Long, small: Boolean) {
        val w = web
        val which = if (small) "small" else "big"
        if (w != null && ready) {
            try {
                w.postVisualStateCallback(++visualSeq, object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        try {
                            Log.i("HelmMap", "swap to $which: page drew after ${SystemClock.elapsedRealtime() - t0} ms; page ${w.width}x${w.height} scale $scaleX")
                        } catch (_: Throwable) {}
                    }
                })
            } catch (_: Throwable) {}
            return
        }
        try {
            Log.i("HelmMap", "swap to $which: Radar's page not ready yet (the route drawing shows); view ${width}x$height scale $scaleX")
        } catch (_: Throwable) {}
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // A layout pass at the same size does not resize the page.
        if (w == ow && h == oh) return
        main.post { placeSearch() }
        // The page is told twice, since the first resize can come before the layout has settled.
        main.postDelayed({ resizePage() }, 50L)
        main.postDelayed({ resizePage() }, 600L)
    }

    private fun resizePage() {
        if (!ready) return
        web?.evaluateJavascript(RESIZE_JS, null)
        web?.postDelayed({
            web?.evaluateJavascript(SIZE_JS) { s ->
                try {
                    Log.i("HelmMap", "sizes view=${width}x$height page=${s!!.take(300)}")
                } catch (_: Throwable) {}
            }
        }, 800L)
    }

    /** Recentres the page; with no aircraft or home position it centres on the controller instead. */
    fun recentre() {
        if (!ready) return
        val last = lastSt
        val rcLat = last?.rcLat
        val rcLng = last?.rcLng
        // The controller is used only when neither the aircraft nor home has both coordinates.
        if (last != null && (last.lat == null || last.lng == null) && (last.homeLat == null || last.homeLng == null) && rcLat != null && rcLng != null) {
            centre(rcLat, rcLng)
        } else {
            web?.evaluateJavascript("window.odCockpit&&window.odCockpit.recentre()", null)
        }
    }

    fun centre(lat: Double, lng: Double) {
        // NaN and infinity would be written into the call as words. Locale.ROOT keeps a dot as the
        // decimal separator.
        if (!ready || lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) return
        web?.evaluateJavascript(String.format(Locale.ROOT,
            "window.odCockpit&&typeof window.odCockpit.centre==='function'&&window.odCockpit.centre(%.6f,%.6f)", lat, lng), null)
    }

    /** Centres once on the controller when nothing else is known, and keeps the GEO zones fetched for the current point. */
    private fun geo(st: AircraftState) {
        val point = WeatherPanelRules.pointOf(st)
        val rcLat = st.rcLat
        val rcLng = st.rcLng
        // Centring on the controller happens at most once per view.
        if (!centredOnRc && st.lat == null && st.homeLat == null && rcLat != null && rcLng != null) {
            centredOnRc = true
            centre(rcLat, rcLng)
        }
        val a = aircraft
        // zBusy allows one zone fetch at a time.
        if (a != null && point != null && !zBusy && GeoZones.due(zLat, zLng, zAt, point.first, point.second, System.currentTimeMillis())) {
            zBusy = true
            zLat = point.first
            zLng = point.second
            zAt = System.currentTimeMillis()
            a.geoZones(point.first, point.second) { list, err ->
                main.post {
                    zBusy = false
                    if (list != null) {
                        zonesJson = GeoZones.geoJson(list)
                    } else {
                        Log.i("HelmMap", "GEO zones: ${err ?: "none"}")
                        // On failure the last fetch time is set back 540 000 ms (9 min), so
                        // GeoZones.due sees an older fetch.
                        zAt = System.currentTimeMillis() - 540_000L
                    }
                    sendZones()
                }
            }
        }
        // Sending on each update is cheap, because sendZones does nothing unless the zones
        // changed.
        sendZones()
    }

    /** Sends the flown track: only the new points normally, the whole track after a reset or while hidden. */
    private fun sendTrack() {
        val w = web ?: return
        if (!ready || trackBusy) return
        // MapTrack.since gets the last generation and the count the page already holds. It returns
        // the current generation, whether the page must be rebuilt from scratch, and the points to
        // send. A full send replaces the page's track; otherwise the points are appended.
        val (gen, reset, pts) = MapTrack.since(trackGen, trackSent)
        val full = reset || !trackShown
        val send = if (trackShown) pts else emptyList()
        // While the track is hidden, a clear that the page has already taken for this generation
        // is not sent again on every update.
        if (!trackShown && trackGen == gen && trackSent == 0 && trackCleared) return
        if (!full && send.isEmpty()) return
        val arr = JSONArray()
        for (p in send) arr.put(MapFacts.trackPoint(p.lat, p.lng, p.h, p.working))
        val js = if (full) {
            "window.odCockpit&&typeof window.odCockpit.track==='function'&&window.odCockpit.track(${if (send.isEmpty()) "null" else arr.toString()})"
        } else {
            "window.odCockpit&&typeof window.odCockpit.trackAdd==='function'&&window.odCockpit.trackAdd($arr)"
        }
        // Only one track call is in flight at a time. Without this, a second update could append
        // the same points before the first reply moves trackSent on.
        trackBusy = true
        w.evaluateJavascript(js) { s ->
            if (w !== web) return@evaluateJavascript
            trackBusy = false
            if (s == "true") {
                // The counters move only when the page answers "true", so a failed call is retried
                // on the next update. For example, 10 points held plus 5 appended gives 15, while
                // a full send of 12 gives 12.
                trackSent = (if (full) 0 else trackSent) + send.size
                trackGen = gen
                // A full send while hidden was a clear (null), so this records that the page now
                // shows nothing.
                trackCleared = !trackShown
            }
        }
    }

    private fun sendZones() {
        val z = zonesJson ?: return
        if (ready && z != zonesSent) {
            zonesSent = z
            web?.evaluateJavascript("window.odCockpit&&typeof window.odCockpit.zones==='function'&&window.odCockpit.zones($z)", null)
        }
    }

    fun live(): Boolean = ready

    /**
     * onPause stops the page's timers and drawing while it rests.
     */
    fun resting(on: Boolean) { try { if (on) web?.onPause() else web?.onResume() } catch (_: Throwable) {}; FdWatch.note("flight map resting", if (on) "yes" else null) }

    fun destroy() {
        // destroyed stops a rebuild that is still waiting on its back-off.
        destroyed = true
        try { if (searchBar.isOpen) searchBar.close(); keyboardOver(false) } catch (_: Throwable) {}
        FdWatch.note("flight map", null)
        FdWatch.note("flight map page", null)
        // Every pending timer goes, including retries, polls, marks and search.
        main.removeCallbacksAndMessages(null); web?.apply { stopLoading(); destroy() }
    }

    companion object {
        const val CANVAS_JS = "(function(){var g=window.__glDcMap,c=g&&g.getCanvas();return (c?c.width+'x'+c.height:'none')+(document.documentElement.classList.contains('od-cockpit-mini')?' mini':' full');})()"
        const val FIT_JS = "window.odCockpit&&typeof window.odCockpit.fit==='function'&&window.odCockpit.fit({top:64,right:128,bottom:32,left:32})"
        const val LOADING = "Loading Radar map..."
        const val LOADING_BOTTOM = 52f
        const val LOADING_PILL = "Loading map"
        const val MINI_JS = "(function(on){var q=document.querySelectorAll('.airspace-map-controls,.od-credits-line,.od-credits-sheet,.maplibregl-ctrl');for(var i=0;i<q.length;i++){var e=q[i];if(on){if(!e.hasAttribute('data-odc-hid')){e.setAttribute('data-odc-hid',e.style.getPropertyValue('display')||'');}e.style.setProperty('display','none','important');}else if(e.hasAttribute('data-odc-hid')){var was=e.getAttribute('data-odc-hid');if(was){e.style.setProperty('display',was);}else{e.style.removeProperty('display');}e.removeAttribute('data-odc-hid');}}document.documentElement.classList.toggle('odc-mini',on);})(__ON__)"
        const val NO_MODE = "Radar's map for Helm isn't on this site yet. Showing the route only."
        const val NO_MODE_POLLS = 10
        const val NO_MODE_RETRY_MS = 600_000L
        const val NO_WEBVIEW = "Radar's map can't open on this controller. Showing the route only."
        const val OFFLINE = "No internet, so Radar's map can't load. Showing the route only."
        const val OWN_LAYERS_JS = "(function(){var q=document.querySelectorAll('.airspace-map-controls');for(var i=0;i<q.length;i++){var e=q[i];if(!e.hasAttribute('data-odc-hid')){e.setAttribute('data-odc-hid',e.style.getPropertyValue('display')||'');}e.style.setProperty('display','none','important');}})()"
        const val READY_JS = "(function(){var c=window.odCockpit;return c?(c.isReady?'ready':'wait'):'none';})()"
        const val RESIZE_JS = "(function(){try{if(window.odCockpit&&typeof window.odCockpit.resize==='function'){window.odCockpit.resize();}}catch(e){}window.dispatchEvent(new Event('resize'));})()"
        const val SHOW_TRACK = "show_flight_trajectory"
        const val SIZE_JS = "(function(){var c=document.querySelector('canvas.maplibregl-canvas'),m=c&&c.closest('.maplibregl-map'),g=window.__glDcMap,gl=null;try{if(g){gl={c:[g.getCanvas().width,g.getCanvas().height],t:[g.transform.width,g.transform.height],z:g.getZoom()};}}catch(e){gl='err '+e.message;}return JSON.stringify({win:[innerWidth,innerHeight],dpr:devicePixelRatio,box:m?[m.clientWidth,m.clientHeight]:null,css:c?[c.clientWidth,c.clientHeight]:null,px:c?[c.width,c.height]:null,gl:gl,noclip:/noclip=1/.test(location.search),ua:navigator.userAgent.slice(-40)});})()"
        const val TOOL_BOTTOM = 22f
        const val TOOL_GAP = 6f
        const val TOOL_H = 44f
        const val TOOL_SP = 13f
        const val TOOL_W = 104f
        const val UNREACHABLE = "Can't reach Radar right now. Showing the route only."
    }
}
