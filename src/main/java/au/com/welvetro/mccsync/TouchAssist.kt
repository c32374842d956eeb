package au.com.welvetro.mccsync

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

// Touch-target assist: a touch that misses every control may go to a small control whose box, grown
// to at least `min`, covers it. Rectangles, not Views, so the choice can be tested off-device.
internal object TouchAssist {
    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val cx: Int get() = (left + right) / 2
        val cy: Int get() = (top + bottom) / 2
        fun contains(x: Int, y: Int): Boolean = x in left until right && y in top until bottom

        // Grown about the box's own centre to at least `min` in each dimension.
        fun grown(min: Int): Box {
            val w = maxOf(right - left, min)
            val h = maxOf(bottom - top, min)
            // The right and bottom edges are the left or top edge plus the full size, so odd sizes
            // keep their width. E.g. 10..14 with min 9 gives 8..17.
            return Box(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h)
        }
    }

    // Index of the box the touch at (x,y) should go to; null when the touch already lands on a box
    // or no grown small box covers it.
    fun pick(boxes: List<Box>, x: Int, y: Int, min: Int): Int? {
        // A touch on a control's own bounds needs no assist.
        if (boxes.any { it.contains(x, y) }) return null
        val covering = boxes.indices.filter { i ->
            val b = boxes[i]
            // Boxes already at least min in both dimensions never take an assisted touch.
            val bigEnough = b.right - b.left >= min && b.bottom - b.top >= min
            !bigEnough && b.grown(min).contains(x, y)
        }
        // Several candidates: the one whose centre is nearest to the touch.
        return covering.minByOrNull { i ->
            val dx = (boxes[i].cx - x).toLong()
            val dy = (boxes[i].cy - y).toLong()
            dx * dx + dy * dy
        }
    }

    // Collects the shown, enabled, clickable views under `root` with their boxes in root's
    // coordinates and returns the one pick() chooses.
    fun find(root: ViewGroup, x: Float, y: Float, min: Int): View? {
        val views = ArrayList<View>()
        val boxes = ArrayList<Box>()
        // A quarter of the root's area. Long avoids overflow on large panels.
        val maxArea: Long = root.width.toLong() * root.height / 4
        fun walk(v: View) {
            if (!v.isShown) return
            // A clickable view covering a quarter of the panel or more is a background, not a control.
            if (v !== root && v.isClickable && v.isEnabled && v.width > 0 && v.height > 0
                && v.width.toLong() * v.height < maxArea
            ) {
                val r = Rect(0, 0, v.width, v.height)
                // A view whose rect cannot be mapped is skipped together with its descendants,
                // because return leaves before the recursion.
                try { root.offsetDescendantRectToMyCoords(v, r) } catch (_: Exception) { return }
                views += v
                boxes += Box(r.left, r.top, r.right, r.bottom)
            }
            // Pre-order walk. views and boxes are appended together, so the same index refers to
            // the same view.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        // Float coordinates are truncated toward zero.
        val i = pick(boxes, x.toInt(), y.toInt(), min)
        return if (i == null) null else views[i]
    }
}
