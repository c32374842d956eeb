package au.com.welvetro.mccsync

import android.os.SystemClock
import android.util.Log
import android.webkit.WebView

/**
 * One [WebView.VisualStateCallback] per swap. It only logs: how long after the tap the page frame
 * was ready, how long until the next frame was on the screen, the map canvas size and mode read
 * from the page, and the view's size and scale.
 */
private class SwapLogCallback(
    private val startMs: Long,
    private val view: WebView,
    private val target: String,
    private val map: DcMap
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // Time from the tap until the page's state at the request is ready to draw; startMs must
        // come from SystemClock.uptimeMillis too.
        val pageMs = SystemClock.uptimeMillis() - startMs
        // Second stopwatch, measured to the screen instead of to the page.
        android.view.Choreographer.getInstance().postFrameCallback {
            val frameMs = SystemClock.uptimeMillis() - startMs
            // Reads the canvas size and whether the page is in mini or full mode.
            view.evaluateJavascript("(function(){var g=window.__glDcMap,c=g&&g.getCanvas();return (c?c.width+'x'+c.height:'none')+(document.documentElement.classList.contains('od-cockpit-mini')?' mini':' full');})()") { shape ->
                runCatching { Log.i("HelmMap", "swap to $target: page frame ready ${pageMs} ms, on the screen by $frameMs ms after the tap; canvas $shape; view ${map.width}x${map.height} scale ${map.scaleX}") }
            }
        }
    }
}
