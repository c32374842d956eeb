package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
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
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The weather-card widget. It loads the weather-card page in a WebView
 * and follows a map point. Any failure is a plain explanation, never a
 * broken card: it tries again at most every thirty seconds while new
 * points arrive.
 *
 * @param pageUrl the weather-card page, from WeatherPanelRules.page.
 */
class WeatherPanel(context: Context, private val pageUrl: String, scale: Float) : FrameLayout(context) {
    /**
     * Density times the caller's scale. For example, at density 2.0 and scale 1.5, the 16 dp
     * padding comes out as 48 px.
     */
    private val dpScale = resources.displayMetrics.density * scale
    /**
     * Set only by destroy. A rebuild that was already posted checks it, so it never creates a
     * WebView after teardown.
     */
    private var gone = false
    /**
     * elapsedRealtime of the previous renderer loss, or 0 before the first one.
     * MapRebuild.reopenAtOnce reads it.
     */
    private var lostAt = 0L

    // Constructing the WebView throws on a handset without an Android
    // System WebView; the explanation below says so instead of the app
    // dying on a weather card.
    private var web: WebView? = try { WebView(context) } catch (_: Throwable) { null }

    private val host: Uri = Uri.parse(pageUrl)
    /**
     * True only after a main-frame load finished without a failure. push does nothing while it is
     * false.
     */
    private var loaded = false

    // Last point pushed to the page; moves under 200 m are not re-pushed.
    private var lastLat: Double? = null
    private var lastLng: Double? = null

    // Wall-clock millis when backing off after a load failure began;
    // 0 when not backing off.
    private var failedAt = 0L
    private val why = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 15f * scale
        gravity = Gravity.CENTER
        setPadding((16 * dpScale).roundToInt(), 0, (16 * dpScale).roundToInt(), 0)
        text = WeatherPanelRules.WAITING
    }

    init {
        background = GradientDrawable().apply {
            cornerRadius = 12 * dpScale
            setColor(Color.argb(230, 10, 22, 32))
        }
        setPadding((4 * dpScale).roundToInt(), (4 * dpScale).roundToInt(), (4 * dpScale).roundToInt(), (4 * dpScale).roundToInt())
        clipToOutline = true

        web?.let { setUpWeb(it) }

        if (web == null) {
            why.text = WeatherPanelRules.NO_WEBVIEW
        }
        // The text view is added last, and the WebView always goes in at index 0, so the
        // explanation draws above the page.
        addView(why, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Configures a fresh WebView the same way at panel build and after a
     * renderer death, so a rebuilt pane loads exactly like the first one.
     */
    private fun setUpWeb(w: WebView) {
        w.setBackgroundColor(Color.TRANSPARENT)
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            setGeolocationEnabled(false)
            mediaPlaybackRequiresUserGesture = true
        }
        WebPolicy.applyWebDebug(context)
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, false)

        w.webViewClient = object : WebViewClient() {
            // Survive a renderer death: detach and destroy the dead view,
            // and rebuild the pane when it was the current one.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Detaching or destroying a dead view may throw. That is ignored so the rebuild
                // still gets scheduled.
                try {
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.destroy()
                } catch (_: Throwable) { }
                Log.w("HelmWeb", "renderer gone in WeatherPanel")
                // A view that has already been replaced is only cleaned up. It does not start
                // another rebuild.
                if (view === web) lost()
                // Returning true reports the loss as handled, so the app process is not killed
                // with the renderer.
                return true
            }

            // Same-origin targets load in place. Any other target is blocked and opens nowhere.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean = !same(request.url)

            override fun onReceivedSslError(
                view: WebView, handler: SslErrorHandler, error: SslError
            ) {
                // Any certificate error fails the load; it never proceeds.
                handler.cancel()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // A failed main-frame load still finishes: keep the
                // failure explanation showing.
                if (why.text == WeatherPanelRules.FAILED) return
                why.visibility = GONE
                loaded = true
                // Sends the newest stored point, including one that moved 200 m or more while the
                // page was still loading.
                push(force = true)
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failed subresources leave the card alone. Only the page itself counts as a
                // failure.
                if (request.isForMainFrame) {
                    loaded = false
                    // Clearing the point makes the first point after the back-off reload the page
                    // through the first-fix branch.
                    lastLat = null; lastLng = null
                    why.text = WeatherPanelRules.FAILED
                    why.visibility = VISIBLE
                }
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, r: WebResourceResponse
            ) {
                if (request.isForMainFrame) {
                    loaded = false
                    lastLat = null; lastLng = null
                    why.text = WeatherPanelRules.FAILED
                    why.visibility = VISIBLE
                }
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) = request.deny()
        }
        w.setDownloadListener(null)

        // The weather pane is interactive: keep its gestures from being
        // intercepted by the parents.
        w.setOnTouchListener { touched, _ ->
            touched.parent?.requestDisallowInterceptTouchEvent(true)
            false
        }

        // Index 0 keeps the explanation text above the page.
        addView(w, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // The renderer died: drop the dead handle and rebuild the pane later,
    // at once when MapRebuild says so, else after two minutes.
    private fun lost() {
        // With no handle, point() and push() return early until the rebuild.
        web = null
        loaded = false
        lastLat = null; lastLng = null
        failedAt = 0L
        why.text = WeatherPanelRules.LOADING
        why.visibility = VISIBLE
        val now = SystemClock.elapsedRealtime()
        // This reads the previous loss time, so it must run before lostAt is overwritten.
        val longSurvivor = MapRebuild.reopenAtOnce(lostAt, now)
        lostAt = now
        val self = this
        postDelayed({
            // Skipped when the panel was destroyed or a view already exists.
            if (self.web == null && !self.gone) {
                val view = try { WebView(self.context) } catch (_: Throwable) { null }
                self.web = view
                if (view != null) {
                    self.setUpWeb(view)
                } else {
                    self.why.text = WeatherPanelRules.NO_WEBVIEW
                }
            }
        }, if (longSurvivor) 0L else 120_000L)
    }

    // Navigations stay on the page's own origin; anything else is refused.
    private fun same(u: Uri?): Boolean =
        u != null && WebPolicy.sameOrigin(host.scheme, host.host, host.port,
            u.scheme, u.host, u.port)

    /**
     * A new map point. Loads the page on the first one, afterwards
     * re-centres the page's own widget when the point has moved at least
     * 200 m since the last push.
     */
    fun point(lat: Double?, lng: Double?) {
        // A point missing either coordinate is ignored.
        if (lat == null || lng == null) return
        val w = web ?: return
        // Backing off from a load failure: at most one retry per thirty
        // seconds.
        if (why.text == WeatherPanelRules.FAILED) {
            // The first point after a failure starts the clock. Points before 30 s are dropped.
            // For example, a point at 31 s clears the clock and reloads.
            if (failedAt == 0L) failedAt = System.currentTimeMillis()
            if (System.currentTimeMillis() - failedAt < 30_000L) return
            failedAt = 0L
        }
        val lastA = lastLat
        val lastO = lastLng
        // Nothing has loaded and no point is stored, so this is a first fix or the first one after
        // a failure.
        if (!loaded && lastA == null) {
            lastLat = lat; lastLng = lng
            why.text = WeatherPanelRules.LOADING
            why.visibility = VISIBLE
            // The first fix loads the page; every later one is a bridge call.
            w.loadUrl(WeatherPanelRules.url(pageUrl, lat, lng))
            return
        }
        // Distance is measured from the last pushed point, not the last fix. Small steps add up:
        // four 50 m steps in one line push on the fourth.
        if (lastA != null && lastO != null &&
            Preflight.distanceM(lastA, lastO, lat, lng) < 200.0) return
        lastLat = lat; lastLng = lng
        push()
    }

    private fun push(force: Boolean = false) {
        val w = web ?: return
        val lat = lastLat ?: return
        val lng = lastLng ?: return
        if (!loaded) return
        // Locale.ROOT keeps a dot as the decimal mark, and the && guard makes the call a no-op
        // when the page lacks the function. For example, -33.8688, 151.2093 sends
        // (-33.868800,151.209300).
        w.evaluateJavascript(
            String.format(Locale.ROOT, "window.odSetWeatherPoint&&window.odSetWeatherPoint(%.6f,%.6f)", lat, lng),
            null
        )
    }

    /** Teardown for the panel's owner: stop the page and destroy the view. */
    fun destroy() {
        // Set first, so a rebuild posted by lost() finds the panel gone.
        gone = true
        web?.stopLoading()
        web?.destroy()
        web = null
    }

    // Re-send the current point whenever the panel is shown.
    override fun setVisibility(v: Int) {
        super.setVisibility(v)
        // push itself does nothing until the page has loaded.
        if (v == VISIBLE) push(force = true)
    }
}
