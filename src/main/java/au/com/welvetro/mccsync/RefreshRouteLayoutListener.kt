/*
 * Scrolls the page so the anchor switch stays put on screen across a layout change: it is given
 * the switch's earlier top and acts once, on the next layout.
 */
package au.com.welvetro.mccsync

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.Switch

// Keeps the anchor switch where it was on screen after the panel beneath it
// changes: after the next layout, the page is scrolled by however far the
// switch moved.
internal class RefreshRouteLayoutListener(
    private val box: LinearLayout,
    private val anchor: Switch,
    private val anchorTop: Int,
    private val activity: RoutesActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Only the first layout after the change matters.
        box.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Example: a top of 400 before and 520 after scrolls the page down by 120.
        val shift = anchor.top - anchorTop
        if (shift != 0) activity.scroll.scrollBy(0, shift)
    }
}
