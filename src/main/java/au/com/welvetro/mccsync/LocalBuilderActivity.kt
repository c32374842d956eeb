package au.com.welvetro.mccsync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.math.roundToInt
import org.json.JSONObject

// The local route builder: a WebView over bundled assets, saving routes to a local file (LocalRoutes)
// through a bridge object injected only on this screen.
class LocalBuilderActivity : Activity() {
    private lateinit var routes: LocalRoutes
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // keep the screen on
        routes = store(this)
        val dp = resources.displayMetrics.density

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }

        // Top bar: back button and title.
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFF0A1620.toInt()); setPadding((7 * dp).roundToInt(), 0, (10 * dp).roundToInt(), 0)
        }
        val back = Button(this).apply { setPadding(0, 0, 0, 0); minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0; CockpitUi.backArrow(this, dp); setOnClickListener { finish() } }
        bar.addView(back, LinearLayout.LayoutParams((48 * dp).roundToInt(), (32 * dp).roundToInt()))
        bar.addView(TextView(this).apply { text = "Build a route"; textSize = 15f; setTextColor(Color.WHITE); setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding((12 * dp).roundToInt(), 0, 0, 0) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (44 * dp).roundToInt()))

        // Constructing a WebView can throw on a controller without a usable system WebView, so
        // this screen shows a plain message instead.
        val wv = try { WebView(this) } catch (t: Throwable) { null }
        if (wv == null) {
            root.addView(TextView(this).apply { text = "This controller can't show web pages."; setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            setContentView(root); return
        }
        wv.setBackgroundColor(Color.BLACK)
        wv.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true
            // Assets are served through shouldInterceptRequest, so file and content access can
            // stay off.
            allowFileAccess = false; allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false); javaScriptCanOpenWindowsAutomatically = false
            setGeolocationEnabled(false)
            mediaPlaybackRequiresUserGesture = true; setSupportZoom(false)
        }
        WebPolicy.applyWebDebug(this)
        // Refuse third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false)
        wv.webViewClient = object : WebViewClient() {
            // A renderer death must not take the app with it: the dead WebView is dropped and the
            // screen is either recreated or finished. Handled, so it returns true.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                try { (view.parent as? ViewGroup)?.removeView(view); view.destroy() } catch (_: Throwable) {}
                Log.w("HelmWeb", "renderer gone in LocalBuilderActivity")
                // Only the live WebView triggers recreate or finish; a death reported for an
                // already dropped view is just cleaned up.
                if (view === web) {
                    web = null
                    // MapRebuild decides from the previous loss time whether to reopen at once
                    // or give up the page.
                    val now = SystemClock.elapsedRealtime()
                    // The loss time is kept on the intent for the next check; 0 means no earlier
                    // loss.
                    if (MapRebuild.reopenAtOnce(intent.getLongExtra("renderer_lost_at", 0L), now)) {
                        intent.putExtra("renderer_lost_at", now)
                        recreate()
                    } else {
                        finish()
                    }
                }
                // Returning false here would let the renderer death kill the whole app, so every
                // path returns true.
                return true
            }

            // Only our own pages may load in this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !BuilderAssets.isOurs(request.url)

            // Any certificate error is refused.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) { handler.cancel() }

            // Serve our own asset paths from the APK; an asset that can't be opened answers 404.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // URLs that are not our asset paths get null and load normally.
                val rel = BuilderAssets.assetPath(request.url) ?: return null
                return try {
                    WebResourceResponse(BuilderAssets.mime(rel), "utf-8", assets.open(rel)).apply {
                        // no-store keeps the page from reusing old assets, and nosniff holds the
                        // browser to the given MIME type.
                        setResponseHeaders(mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"))
                    }
                } catch (_: Exception) {
                    // This constructor carries a real 404 status, so the page sees a failure
                    // rather than an empty success.
                    WebResourceResponse("text/plain", "utf-8", 404, "Not found", emptyMap(), ByteArrayInputStream("".toByteArray()))
                }
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            // Deny every permission request from the page.
            override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
        }
        // No download handler.
        wv.setDownloadListener(null)
        // The bridge exists only on this screen and is removed again in onDestroy before the view
        // is destroyed.
        wv.addJavascriptInterface(Bridge(routes), "CockpitNative")

        root.addView(wv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Set only once the view is in the layout; onRenderProcessGone compares against this
        // reference.
        web = wv
        // Missing extras arrive as null and 0, which BuilderAssets.start receives unchanged.
        wv.loadUrl(BuilderAssets.start(intent.getStringExtra(EXTRA_AT), intent.getIntExtra(EXTRA_CAM, 0)))
    }

    /**
     * Fullscreen is reapplied on resume and whenever focus returns, as the system bars can come
     * back after leaving the screen.
     */
    override fun onResume() { super.onResume(); Fullscreen.on(this) }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) Fullscreen.on(this) }

    override fun onDestroy() {
        web?.let { it.removeJavascriptInterface("CockpitNative"); it.stopLoading(); it.destroy() }
        web = null
        super.onDestroy()
    }

    // The page's access to LocalRoutes; every reply is a JSON string.
    private class Bridge(private val routes: LocalRoutes) {
        @JavascriptInterface fun routes(): String = JSONObject().put("ok", true).put("routes", routes.rows()).toString()

        @JavascriptInterface fun save(route: String): String = routes.save(route).toString()

        @JavascriptInterface fun put(id: String, payload: String): String = routes.put(id, payload).toString()

        @JavascriptInterface fun remove(id: String): String = routes.remove(id).toString()
    }

    companion object {
        const val EXTRA_AT = "at"
        const val EXTRA_CAM = "cam"

        /** The local routes file this screen reads and writes. */
        fun store(ctx: Context) = LocalRoutes(File(File(ctx.filesDir, "routes"), "local-routes.json"))

        /** Open the builder, optionally centered on a coordinate and with a camera number. */
        fun open(ctx: Context, lat: Double?, lng: Double?, cam: Int? = null) {
            val intent = Intent(ctx, LocalBuilderActivity::class.java)
            // Both coordinates are needed, and 0,0 counts as no position.
            if (lat != null && lng != null && (lat != 0.0 || lng != 0.0)) {
                // Locale.ROOT keeps a dot as the decimal mark, so the comma only separates the two
                // values: -27.4698, 153.0251 becomes "-27.469800,153.025100".
                intent.putExtra(EXTRA_AT, String.format(java.util.Locale.ROOT, "%.6f,%.6f", lat, lng))
            }
            // A camera of 0 or below is not sent, and the reader then falls back to 0.
            if (cam != null && cam > 0) intent.putExtra(EXTRA_CAM, cam)
            ctx.startActivity(intent)
        }
    }
}
