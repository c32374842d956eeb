package au.com.welvetro.mccsync

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.webkit.WebView
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps focused fields visible while the on-screen keyboard is up.
 */
object Keyboard {

    /** The height of the on-screen keyboard, in pixels. */
    fun height(
        imeInset: Int,
        rootHeight: Int,
        visibleBottom: Int,
        screenHeight: Int,
    ): Int {
        // The system inset, or the space the window lost at the bottom when
        // that is a large enough share of the screen to be a keyboard.
        val window =
            if (rootHeight <= 0 || visibleBottom <= 0 || rootHeight - visibleBottom <= screenHeight * MIN_SHARE) {
                // Below 15% of the screen the lost space counts as none, so smaller window shrinks
                // are not taken for a keyboard.
                0
            } else {
                // For example, root 2000 px and visible bottom 1200 px on a 2000 px screen lose
                // 800 px, above the 300 px threshold, so 800.
                rootHeight - visibleBottom
            }
        // The outer max keeps a negative inset from producing a negative height.
        return max(0, max(imeInset, window))
    }

    /**
     * [height], ignoring the inset below API 30, so there the window is the
     * whole estimate.
     */
    fun heightFor(
        sdk: Int,
        imeInset: Int,
        rootHeight: Int,
        visibleBottom: Int,
        screenHeight: Int,
    ): Int = height(if (sdk < Build.VERSION_CODES.R) 0 else imeInset, rootHeight, visibleBottom, screenHeight)

    /**
     * How far to push the content up so the focused view's bottom, plus
     * [margin], clears [visibleBottom]. 0 when it clears it already.
     */
    fun pan(
        fieldBottom: Int,
        visibleBottom: Int,
        margin: Int,
    ): Int = max(0, fieldBottom + margin - visibleBottom)

    /** Gap kept between the focused field and the keyboard, in dp. */
    const val MARGIN_DP = 12

    /**
     * Pads [content] for the keyboard and, while a native text field has focus,
     * shifts it up so that field stays above the keyboard.
     */
    fun fit(
        content: View,
        keyboard: Int
    ) {
        val padding = Fullscreen.imePadding(keyboard)
        // Padding is set only when it changes, so an unchanged keyboard height does not re-pad the
        // view.
        if (content.paddingBottom != padding) {
            content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, padding)
        }

        val focused = content.findFocus()
        // WebView focus is handled by PAGE_JS inside the page, and non-editor views need no lift.
        if (padding <= 0 || focused == null || focused is WebView || !focused.onCheckIsTextEditor()) {
            // Nothing to lift: put the content back where it belongs.
            if (content.translationY != 0f) content.translationY = 0f
            return
        }
        // Posted so the measuring runs after the layout pass that applies the new padding.
        content.post {
            // The keyboard may have closed, or focus moved, before this runs.
            if (content.paddingBottom <= 0) return@post
            (focused.findFocus() ?: focused.takeIf { it.isFocused }) ?: return@post
            val d = content.resources.displayMetrics.density

            // Scrolling parents bring the field into view first, so the measurements below see
            // their result.
            focused.requestRectangleOnScreen(Rect(0, 0, focused.width, focused.height), true)

            val inWindow = IntArray(2)
            focused.getLocationInWindow(inWindow)
            val glass = IntArray(2)
            content.getLocationInWindow(glass)
            // Window positions include the current shift; take it out so the
            // push below is not applied twice.
            val oldY = content.translationY.toInt()
            // Bottom of the area above the keyboard: the content's unshifted top plus its height,
            // less the padding.
            val visibleBottom = glass[1] - oldY + content.height - content.paddingBottom
            // With the field bottom at 1500, the visible bottom at 1300 and 12 dp at density 2 (24
            // px), the push is 224 px. It is capped at the bottom padding, so the content never
            // rises further than the padding it gained.
            val fieldBottom = inWindow[1] - oldY + focused.height
            val push =
                -min(pan(fieldBottom, visibleBottom, (MARGIN_DP * d).toInt()), content.paddingBottom).toFloat()
            // Write only on change.
            if (content.translationY != push) content.translationY = push
        }
    }

    /** The share of the screen the window must lose to count as a keyboard. */
    const val MIN_SHARE = 0.15

    /**
     * Page script: scrolls a focused input into view while the keyboard is up
     * and restores the earlier scroll position once it closes.
     */
    const val PAGE_JS =
        "(function(){if(window.__odKbFit)return;window.__odKbFit=1;" +
            "var saved=null,tall=window.innerHeight;" +
            "function typing(e){if(!e||e===document.body)return false;var t=(e.tagName||'').toLowerCase();" +
            "if(t==='textarea'||e.isContentEditable)return true;if(t!=='input')return false;" +
            "return !/^(button|checkbox|radio|range|color|file|submit|reset|image|hidden)\$/i.test(e.type||'');}" +
            "var vv=window.visualViewport;" +
            "function now(){return vv?vv.height:window.innerHeight;}" +
            "function show(){var e=document.activeElement;if(!typing(e)||now()>=tall-80)return;" +
            "if(saved===null)saved=[window.scrollX,window.scrollY];" +
            "try{e.scrollIntoView({block:'center',inline:'nearest'});}catch(x){try{e.scrollIntoView(false);}catch(y){}}}" +
            "document.addEventListener('focusin',function(){setTimeout(show,60);setTimeout(show,400);},true);" +
            "var onSize=function(){var h=now();if(h<tall-80){show();}else{tall=Math.max(tall,h);" +
            "if(saved!==null){var s=saved;saved=null;window.scrollTo(s[0],s[1]);}}};" +
            "window.addEventListener('resize',onSize);" +
            "if(vv)vv.addEventListener('resize',onSize);})()"
}
