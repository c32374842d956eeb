package au.com.welvetro.mccsync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * One of the site's pages (Radar, Mothership, Portal) in a WebView under a bar with the back label
 * and title. Only the page's own site loads here; other links open outside. The "title" extra is
 * read by App (SyncPace, FdWatch).
 */
class WebScreenActivity : Activity() {
    private var web: WebView? = null
    private var speaker: PageSpeaker? = null
    private val main = Handler(Looper.getMainLooper())
    /** True while Portal's page shows and the sticks are read for it. */
    @Volatile private var sticksOn = false
    private val modeDoor by lazy {
        val air = (application as App).aircraft
        StickModeDoor({ m, then -> air.setStickMode(m) { err -> then(err ?: "ok") } },
            { then -> air.readStickMode { mode, err -> then(mode.orEmpty(), err.orEmpty()) } }, { Log.i("HelmSticks", it) })
    }
    private val geoTick = object : Runnable {
        override fun run() { pushPosition(); main.postDelayed(this, 5000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        HelmTheme.resolve(this)
        setTheme(R.style.HelmWebTheme)
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val start = Uri.parse(url)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(HelmTheme.bg) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFF0A1620.toInt()); setPadding((7 * dp).roundToInt(), 0, (10 * dp).roundToInt(), 0)
        }
        bar.addView(CockpitUi.backButton(this, dp, intent.getStringExtra(EXTRA_BACK) ?: "‹ Back") { finish() })
        bar.addView(TextView(this).apply {
            text = intent.getStringExtra(EXTRA_TITLE).orEmpty(); textSize = 15f; setTextColor(0xFFFFFFFF.toInt())
            setPadding((12 * dp).roundToInt(), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (44 * dp).roundToInt()))

        // Constructing a WebView can throw on a controller without a usable system WebView.
        val wv = try { WebView(this) } catch (t: Throwable) { null }
        if (wv == null || !WebPolicy.okStart(start.scheme, start.host)) {
            root.addView(TextView(this).apply {
                text = if (wv == null) "This controller can't show web pages." else "This page can't be opened here."
                setTextColor(HelmTheme.ink); textSize = 16f; gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            setContentView(root); return
        }
        val located = WebPolicy.hasLocation(this)
        wv.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true
            allowFileAccess = false; allowContentAccess = false
            setSupportMultipleWindows(false); javaScriptCanOpenWindowsAutomatically = false
            setGeolocationEnabled(located)
            mediaPlaybackRequiresUserGesture = true
        }
        WebPolicy.applyWebDebug(this)
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false)
        speaker = PageSpeaker(this)
        // The page's voice cue, spoken in this app's own voice; runs on a WebView binder thread.
        wv.addJavascriptInterface(object {
            @JavascriptInterface
            fun say(text: String?): String = if ((text?.length ?: 0) > 4000) "" else speaker?.say(text).orEmpty()
            /** Portal's stick read: the sticks and dials, or why none are sent. */
            @JavascriptInterface
            fun sticks(): String = DockSticks.answer(!sticksOn, (application as App).aircraft.dockSticksReading())
            /** Portal's stick-mode change (1 JP, 2 USA, 3 CH): "" when asked, else why not. */
            @JavascriptInterface
            fun stickMode(m: Double): String = modeDoor.ask(DockSticks.isPortal(url), !sticksOn, m, (application as App).aircraft.dockSticksReading())
        }, "HelmCockpit")
        wv.webViewClient = object : WebViewClient() {
            // As LocalBuilderActivity: a dead renderer is dropped and the page reopened or closed.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                try { (view.parent as? ViewGroup)?.removeView(view); view.destroy() } catch (_: Throwable) {}
                Log.w("HelmWeb", "renderer gone in WebScreenActivity")
                if (view === web) {
                    web = null
                    val now = SystemClock.elapsedRealtime()
                    if (MapRebuild.reopenAtOnce(intent.getLongExtra("renderer_lost_at", 0L), now)) {
                        intent.putExtra("renderer_lost_at", now)
                        recreate()
                    } else {
                        finish()
                    }
                }
                return true
            }

            // Our own site stays here; anything else opens outside the app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                if (WebPolicy.ownSite(start.scheme, start.host, u.scheme, u.host)) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Throwable) {}
                return true
            }

            override fun onPageStarted(view: WebView, u: String?, favicon: Bitmap?) {
                view.evaluateJavascript(GeoFallback.SHIM, null)
            }

            override fun onPageFinished(view: WebView, u: String?) {
                view.evaluateJavascript(HelmTheme.deskJs(), null)
                view.evaluateJavascript(GeoFallback.SHIM, null)
                pushPosition()
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            // Location goes only to the page's own origin, and only with the app's permission.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
                val o = origin?.let { Uri.parse(it) }
                val same = o != null && WebPolicy.sameOrigin(o.scheme, o.host, o.port, start.scheme, start.host, start.port)
                callback.invoke(origin, same && located, false)
            }
        }
        root.addView(wv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        web = wv
        wv.loadUrl(url)
    }

    /** The page's position when the controller has no fresh fix of its own: from the aircraft. */
    private fun pushPosition() {
        val w = web ?: return
        if (GeoFallback.ownFixFresh(this)) return
        val app = application as App
        val pos = try { if (app.aircraftStarted()) GeoFallback.pick(app.aircraft.state()) else null } catch (_: Throwable) { null }
        w.evaluateJavascript(GeoFallback.setJs(pos), null)
    }

    override fun onResume() { super.onResume(); Fullscreen.on(this); main.post(geoTick); sticks(true) }
    override fun onPause() { sticks(false); main.removeCallbacks(geoTick); super.onPause() }

    /**
     * While Portal's flight deck shows, the controller's sticks are read and its buttons go to the
     * page as they go down and up. No button setup is stored, so the page gets the default bindings.
     */
    private fun sticks(on: Boolean) {
        if (!DockSticks.isPortal(intent.getStringExtra(EXTRA_URL))) return
        val air = (application as App).aircraft
        sticksOn = on
        if (!on) { air.onControllerButtonEdge(null); air.dockSticksStop(); return }
        air.dockSticksStart()
        air.onControllerButtonEdge { name, down ->
            main.post {
                DockSticks.buttonJs(name, down, DockSticks.action(name, Controls.Setup(), air.heldButtons()))?.let { web?.evaluateJavascript(it, null) }
            }
        }
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) Fullscreen.on(this) }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val w = web
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        speaker?.stop(); speaker = null
        web?.let { it.removeJavascriptInterface("HelmCockpit"); it.stopLoading(); it.destroy() }
        web = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BACK = "back"

        fun open(ctx: Context, url: String, title: String, back: String) {
            ctx.startActivity(Intent(ctx, WebScreenActivity::class.java)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_BACK, back))
        }
    }
}
