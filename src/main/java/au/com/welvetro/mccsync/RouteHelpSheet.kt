/*
 * Shows a paged help guide as a full-screen overlay and rebuilds every child view from scratch
 * whenever the sheet's size or page changes. A layout-change listener posts build() after a
 * resize, while next() and back() change the page and call build() directly. build() waits until
 * the view has a real size and skips the work when width, height and page all match the last
 * build. Every child is placed by absolute margins from RouteHelp.layout for the current size and
 * dpx. The sheet closes through the given callback, either from the X box or from Next on the last
 * page.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.text.LineBreaker
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

// Full-screen guide sheet over a translucent scrim: title, close box
// top-left, the page's picture from assets, a scrolling body column and
// Back/Next buttons. All positions come from RouteHelp.layout.
class RouteHelpSheet(
    context: Context,
    private val dpx: Float,
    val help: RouteHelp.Help,
    private val close: () -> Unit
) : FrameLayout(context) {

    /**
     * Index into help.pages; it starts at 0, and next() and back() keep it between 0 and the last
     * page index.
     */
    var page = 0
        private set
    private val dark = HelmTheme.dark
    private val ink = if (dark) 0xFFFFFFFF.toInt() else HelmTheme.ink
    private val grey = if (dark) 0xFFBDBDBD.toInt() else 0xFF5F5F5F.toInt()

    /**
     * The size and page of the last build; builtPage starts at -1, so the first build at a real
     * size always runs.
     */
    private var builtW = 0
    private var builtH = 0
    private var builtPage = -1

    init {
        // 90% opaque white, or black in the dark theme
        setBackgroundColor(Color.argb(230,
            if (dark) 0 else 255, if (dark) 0 else 255, if (dark) 0 else 255))
        isClickable = true // swallow taps behind
        // The listener compares the new size with the last built size, and build is posted so it
        // runs after the current layout pass rather than inside it.
        addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            if (r - l != builtW || b - t != builtH) post { build() }
        }
    }

    fun next() {
        // Next on the last page closes the sheet instead of advancing; with 3 pages, page 2 calls
        // close().
        if (page < help.pages.size - 1) { page++; build() } else close()
    }
    /**
     * On page 0 Back does nothing.
     */
    fun back() { if (page > 0) { page--; build() } }

    /**
     * Turns off hyphenation and uses simple line breaking, so words wrap whole.
     */
    private fun words(tv: TextView) {
        tv.hyphenationFrequency = LineBreaker.HYPHENATION_FREQUENCY_NONE
        tv.breakStrategy = LineBreaker.BREAK_STRATEGY_SIMPLE
    }

    private fun build() {
        val w = width
        val h = height
        // Before the first layout, width and height are 0; the layout listener calls build again
        // once a size exists.
        if (w <= 0 || h <= 0) return
        // Repeated layouts at the same size and page leave the views alone.
        if (w == builtW && h == builtH && page == builtPage) return
        builtW = w; builtH = h; builtPage = page
        // Each rebuild starts from an empty frame, so the previous page's views do not pile up.
        removeAllViews()
        val lay = RouteHelp.layout(w.toFloat(), h.toFloat(), dpx)
        val pg = help.pages[page]

        // --- Title, centred, over the box area so the box sits top-left.
        addView(TextView(context).apply {
            text = help.title
            setTextColor(ink)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lay.titleSize)
            gravity = Gravity.CENTER
            maxLines = 2
            words(this)
            HelmFont.keep(this, 700)
        }, FrameLayout.LayoutParams(
            (w - 2 * lay.xBox - 16 * dpx).roundToInt(),
            lay.xBox.roundToInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ).apply {
            // The slot is xBox tall, so centring it on titleCy means starting half a box above;
            // with titleCy 40 and xBox 48 the top is 16. It is clamped at 0. Its width, w minus
            // two boxes minus 16dp, leaves the X box's space free on both sides.
            topMargin = (lay.titleCy - lay.xBox / 2f).coerceAtLeast(0f).roundToInt()
        })

        // --- The X box, top-left: a square holding a drawn X.
        addView(object : View(context) {
            private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ink
                // The stroke is never thinner than 2px, whatever the scale.
                strokeWidth = max(2f, 3f * lay.s)
                strokeCap = Paint.Cap.ROUND
            }
            override fun onDraw(c: Canvas) {
                // The cross centre from Layout, relative to this box.
                val dx = lay.xCx - lay.xLeft
                val dy = lay.xCy - lay.xTop
                // Each diagonal spans xLine on both axes, centred on that point.
                val half = lay.xLine / 2f
                c.drawLine(dx - half, dy - half, dx + half, dy + half, pen)
                c.drawLine(dx - half, dy + half, dx + half, dy - half, pen)
            }
        }.apply {
            contentDescription = "Close"
            isClickable = true
            setOnClickListener { close() }
        }, FrameLayout.LayoutParams(
            lay.xBox.roundToInt(), lay.xBox.roundToInt(), Gravity.TOP or Gravity.START
        ).apply {
            leftMargin = lay.xLeft.roundToInt()
            topMargin = lay.xTop.roundToInt()
        })

        // --- Picture, scaled to fit. Blank names and unreadable pictures
        // render nothing.
        RouteHelp.picture(help, page, dark).takeIf { it.isNotBlank() }?.let { name ->
            decodeAsset(name)?.let { bm ->
                addView(ImageView(context).apply {
                    setImageBitmap(bm)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = pg.step
                    tag = name
                }, FrameLayout.LayoutParams(
                    lay.picW.roundToInt(), lay.picH.roundToInt(), Gravity.TOP or Gravity.START
                ).apply {
                    leftMargin = lay.picLeft.roundToInt()
                    topMargin = lay.picTop.roundToInt()
                })
            }
        }

        // --- Body column: step line, text, optional notes. ---
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(context).apply {
            // The step line is built from the page index, the page count and the page's step text.
            text = RouteHelp.stepLine(page, help.pages.size, pg.step)
            setTextColor(ink)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lay.stepSize)
            words(this)
            HelmFont.keep(this, 400)
        })
        // The body sits 1.1 body-sizes below the step line.
        col.addView(TextView(context).apply {
            text = pg.body
            setTextColor(ink)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lay.bodySize)
            words(this)
            HelmFont.keep(this, 400)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = (lay.bodySize * 1.1f).roundToInt() })
        // A page with null notes gets no notes view; notes are grey and sit 1.6 body-sizes below
        // the body.
        pg.notes?.let { notes ->
            col.addView(TextView(context).apply {
                text = notes
                setTextColor(grey)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lay.bodySize)
                words(this)
                HelmFont.keep(this, 400)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (lay.bodySize * 1.6f).roundToInt() })
        }
        // The scroll view is fixed to the column box, colTop to colBottom, so long text scrolls
        // inside it instead of covering the buttons.
        addView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(col)
        }, FrameLayout.LayoutParams(
            lay.colWidth.roundToInt(),
            (lay.colBottom - lay.colTop).roundToInt(), Gravity.TOP or Gravity.START
        ).apply {
            leftMargin = lay.colLeft.roundToInt()
            topMargin = lay.colTop.roundToInt()
        })

        // --- Buttons: the forward one filled with ink, Back outlined ---
        RouteHelp.buttons(page, help.pages.size).forEach { label ->
            val isBack = label == "Back"
            // Any label other than "Back" is drawn and handled as the forward button, which calls
            // next().
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lay.btnText)
                HelmFont.keep(this, 400)
                setTextColor(when {
                    // Text on the ink fill takes the opposite colour.
                    !isBack -> if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                    else -> ink
                })
                background = GradientDrawable().apply {
                    // The corner radius grows with the layout scale, plus a fixed 2dp.
                    cornerRadius = 8 * lay.s + 2 * dpx
                    if (!isBack) setColor(ink)
                    else {
                        // Back: no fill, a grey border.
                        setColor(Color.TRANSPARENT)
                        // The outline is at least 2px wide.
                        setStroke(
                            max(2, (3 * lay.s).roundToInt()),
                            if (dark) 0xFF9E9E9E.toInt() else 0xFF8A8A8A.toInt()
                        )
                    }
                }
                isClickable = true
                setOnClickListener { if (isBack) back() else next() }
            }, FrameLayout.LayoutParams(
                lay.btnW.roundToInt(), lay.btnH.roundToInt(), Gravity.TOP or Gravity.START
            ).apply {
                // Forward goes at nextLeft and Back at backLeft, both on the same top line.
                leftMargin = (if (!isBack) lay.nextLeft else lay.backLeft).roundToInt()
                topMargin = lay.btnTop.roundToInt()
            })
        }
    }

    // Decodes a bitmap from assets; a missing or unreadable asset is null.
    private fun decodeAsset(name: String): Bitmap? =
        try { context.assets.open(name).use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
}
