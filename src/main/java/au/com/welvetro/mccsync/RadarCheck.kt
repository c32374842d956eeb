package au.com.welvetro.mccsync

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale

/**
 * Runs the board's Airspace Check headless in a WebView and pulls its verdict into
 * the cockpit. Parsing and decisions live in [RadarCheckRules] so the logic is testable.
 *
 * The licence is a reader badge, not a gate: when [RadarCheckRules.decide] asks for it,
 * we set the same badge flag in the radar's storage that the licence button uses.
 */
class RadarCheck(
    context: Context,
    private val base: String,
    private val changed: (RadarVerdict?) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private val host: Uri = Uri.parse(base)
    /** Where the reader's last-seen rule set is persisted. */
    private val prefs = context.applicationContext.getSharedPreferences("helm-radar", 0)
    /** The reader's last-seen rule set. Restored on cold start, before the first poll. */
    var ruleSet: String? = RadarCheckRules.ruleSetOf(prefs.getString("ruleSet", null))
        private set
    // Null both when the WebView could not be built and after its renderer died.
    var web: WebView? = null
        private set
    private var loaded = false
    private var lat: Double? = null
    private var lng: Double? = null
    var verdict: RadarVerdict? = null
        private set
    /** Helm's Max Altitude (m), pushed into the radar whenever it changes or the radar loads. */
    private var wantM: Int? = null
    /** The metres last confirmed into the radar, so we only push (which reloads the page)
     *  when Max Altitude actually changed. Null means push once more. */
    private var pushedM: Int? = null

    /** Fired on the main thread when the radar's renderer died and the WebView was dropped. */
    var onGone: (() -> Unit)? = null

    /** Fired with the radar's own operating altitude (m) when, back from the radar, it
     *  no longer matches Helm's Max Altitude. */
    var onRadarAltitude: ((Int) -> Unit)? = null

    /** Polls the radar's licence state and rule set, then its verdict. */
    private val tick: Runnable

    init {
        // If the WebView cannot be built, web stays null and every method here returns early.
        web = runCatching { WebView(context) }.getOrNull()
        web?.let { w ->
            w.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                setGeolocationEnabled(false)
            }
            w.webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // Detach and destroy the dead view before notifying the host.
                    runCatching {
                        (view.parent as? ViewGroup)?.removeView(view)
                        view.destroy()
                    }
                    // Only clear our state if this view is still the current one. A view already
                    // replaced or destroyed must not null the live one.
                    if (web === view) {
                        web = null
                        main.removeCallbacks(tick)
                    }
                    Log.w("HelmWeb", "renderer gone in RadarCheck")
                    // Posted so the host reacts after this callback has returned and the view is
                    // gone.
                    main.post { onGone?.invoke() }
                    // Returning true says the crash was handled here, so the WebView's death does
                    // not take the app down with it.
                    return true
                }
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    !WebPolicy.sameOrigin(host.scheme, host.host, host.port, request.url.scheme,
                        request.url.host, request.url.port)
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) =
                    handler.cancel()   // never proceed past a certificate error; an error page reads as no verdict
                override fun onPageFinished(view: WebView, url: String?) {
                    // The altitude push comes before the poll, so a pending change reloads before
                    // any verdict is read.
                    loaded = true
                    pushAlt()
                    poll()
                }
            }
            w.setDownloadListener(null)
        }

        tick = Runnable {
            val v = web
            // Until the page has finished loading, just reschedule; there is nothing to read yet.
            if (v == null || !loaded) { if (v != null) poll(); return@Runnable }
            // One read that includes localStorage: the licence flag and the reader's rule set.
            val q = "(function(){if(!window.odCockpit)return '?';var m='0';try{m=localStorage.getItem('odHelmLicence')?'1':'0';" +
                "var p=JSON.parse(localStorage.getItem('welvetro-airspace-check-preferences-v1')||'{}');" +
                "return m+'|'+(p.ruleSet||'');}catch(e){return m+'|';}})()"
            v.evaluateJavascript(q) { raw ->
                val dec = RadarCheckRules.decide(raw, ruleSet)
                if (dec.seed != null) {
                    // After seeding, the page must reload to pick it up. The verdict read is
                    // skipped, and reload() schedules the next poll.
                    v.evaluateJavascript(RadarCheckRules.seedJs(dec.seed)) { reload() }
                    return@evaluateJavascript
                }
                if (dec.mark)
                    v.evaluateJavascript("(function(){try{localStorage.setItem('odHelmLicence','1');}catch(e){}})()", null)
                // Adopt the reader's rule set, but never on a garbage read.
                val readable = RadarCheckRules.readable(raw)
                // An unreadable answer keeps the current rule set rather than clearing it.
                val reader = if (readable) dec.adopt else ruleSet
                val changedMind = reader != ruleSet
                if (reader != ruleSet) ruleSet = reader
                // Persist every change of rule set so a cold start restores it.
                if (readable && changedMind)
                    // Written only for readable reads that changed it, so a bad read never
                    // overwrites the stored value.
                    prefs.edit().putString("ruleSet", reader ?: "").apply()
                v.evaluateJavascript(
                    "(function(){try{var v=window.odCockpit&&odCockpit.verdict&&odCockpit.verdict();if(!v)return null;" +
                    "var n=(v.notams||[]).map(function(r){if(typeof r==='string')return r;var id=r.id||r.code||r.notamId||'';" +
                    "var t=r.text||r.message||r.summary||r.body||r.raw||r.description||'';return (id?id+': ':'')+String(t).replace(/\\s+/g,' ').trim();}).filter(function(s){return s;});" +
                    "return JSON.stringify({level:v.level,label:v.label||'',lines:v.lines||[],notams:n,notamStatus:v.notamStatus||'',ready:!!v.ready,rows:v.rows||[],aircraft:v.aircraft||null,height:v.height||null});}" +
                    "catch(e){return null;}})()"
                ) { json ->
                    val fresh = RadarCheckRules.parse(json)
                    // Kotlin's && binds tighter than ||, so a rule-set change alone still fires,
                    // re-sending the current verdict even when this read parsed to null.
                    if (fresh != null && fresh != verdict || changedMind) {
                        if (fresh != null) verdict = fresh
                        changed(verdict)
                    }
                    poll()
                }
            }
        }
    }

    /** Sets Helm's Max Altitude (m) and pushes it into the radar if it changed. */
    fun maxAltitude(m: Int?) {
        // A null altitude is ignored; it never clears the last wanted value.
        if (m == null || m == wantM) return
        wantM = m
        pushAlt()
    }

    /** Forgets the confirmed altitude and pushes Max Altitude into the radar again. */
    fun resendAltitude() {
        // Null never equals wantM, so the next pushAlt always sends.
        pushedM = null
        pushAlt()
    }

    private fun pushAlt() {
        val v = web ?: return
        val m = wantM ?: return
        if (!loaded) return
        // Each push reloads the page. Skipping an already confirmed value keeps onPageFinished
        // from reloading forever.
        if (m == pushedM) return
        v.evaluateJavascript(RadarCheckRules.altSetJs(m)) { raw ->
            when (raw?.trim('"')) {
                "set" -> {
                    pushedM = m
                    runCatching { Log.i("HelmRadar", "operating altitude = Max Altitude $m m") }
                    // pushedM is set before reloading, so the pushAlt in onPageFinished sees the
                    // same metres and does not loop into another reload.
                    reload()
                }
                "same" -> pushedM = m   // already at it: nothing to reload
            }               // any other answer: the next pushAlt tries again
        }
    }

    /** One place, or the next place — drives the place name and the verdict together. */
    fun point(at: Pair<Double, Double>?) {
        val v = web ?: return
        if (at == null) return
        // True whenever a place was already set, not only during an actual drag.
        val dragging = lat != null && lng != null
        // Moves under 1 km are ignored: 800 m away keeps the old verdict, 1.2 km re-checks.
        if (dragging && Preflight.distanceM(lat!!, lng!!, at.first, at.second) < 1_000.0) return
        lat = at.first; lng = at.second
        if (dragging) {
            // While we wait on the new answer the old verdict must not keep showing.
            verdict = null
            changed(null)
            if (loaded) {
                // A move of an already drawn place goes through odCockpit.check().
                val js = "window.odCockpit&&odCockpit.check&&odCockpit.check(%.6f,%.6f)"
                    .format(Locale.ROOT, at.first, at.second)
                v.evaluateJavascript(js, null)
            }
            poll()
        } else {
            // First point: load the URL so the radar's own boot draws the place.
            v.loadUrl(RadarCheckRules.url(base, at.first, at.second))
        }
    }

    /** Polls every 30 s once the verdict is ready, every 2 s until then. */
    private fun poll() {
        // Cancel any pending tick first so repeated calls never stack up parallel poll loops.
        main.removeCallbacks(tick)
        val want = verdict?.ready == true
        main.postDelayed(tick, if (want) 30_000L else 2_000L)
    }

    /** Same place, fresh read. Only valid once a place has been set. */
    fun reload() {
        val v = web ?: return
        val la = lat ?: return
        val lo = lng ?: return
        // Clearing loaded stops ticks from reading a half-loaded page. Clearing the verdict drops
        // polling back to every 2 s.
        loaded = false; verdict = null; changed(null)
        v.loadUrl(RadarCheckRules.url(base, la, lo))
        poll()
    }

    /** Back from the radar: reload if the licence changed there, and report the radar's
     *  operating altitude if it no longer matches Max Altitude. */
    fun backFromRadar() {
        val v = web ?: return
        if (!loaded) return
        v.evaluateJavascript(
            "(function(){if(!window.odCockpit)return '?';var m='0';try{m=localStorage.getItem('odHelmLicence')?'1':'0';" +
            "var p=JSON.parse(localStorage.getItem('welvetro-airspace-check-preferences-v1')||'{}');" +
            "return m+'|'+(p.ruleSet||'');}catch(e){return m+'|';}})()"
        ) { raw ->
            if (RadarCheckRules.licenceChanged(raw, ruleSet)) reload()
        }
        v.evaluateJavascript(
            "(function(){if(!window.odCockpit)return '?';try{var p=JSON.parse(localStorage.getItem('welvetro-airspace-check-preferences-v1')||'{}')||{};" +
            "var v=Number(p.aglFt);return (p.aglFt!=null&&isFinite(v))?String(Math.round(v)):'';}catch(e){return '';}})()"
        ) { raw ->
            val ft = RadarCheckRules.altOf(raw) ?: return@evaluateJavascript
            val metres = RadarCheckRules.metres(ft)
            val want = wantM
            // The radar drifted from Max Altitude: reload it, then let the host reconcile.
            if (want != null && metres != want) {
                runCatching { Log.i("HelmRadar", "Radar's operating altitude $metres m, Max Altitude $wantM m") }
                reload()
                onRadarAltitude?.invoke(metres)
            }
        }
    }

    /**
     * Stop the ticks first so none runs against a destroyed view.
     */
    fun destroy() {
        main.removeCallbacks(tick)
        web?.let { w ->
            (w.parent as? ViewGroup)?.removeView(w)
            w.stopLoading()
            w.destroy()
        }
        web = null
    }
}
