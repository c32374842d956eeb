package au.com.welvetro.mccsync

import android.text.Layout
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import kotlin.math.max

/**
 * Last-word guard. A label can break a word mid-string, e.g. "Teamwor|k", even though
 * nothing is literally larger than the screen. This inspects every laid-out TextView under
 * a root and, wherever it finds a broken word, shrinks that specific view's own text, with
 * a floor so it can never become unreadable.
 *
 * EditText fields are left untouched, as is any TextView already using Android's own
 * auto-size.
 */
object WordGuard {

	/** Given a TextView's raw text and the end offset of each laid-out line (all of them
	 *  except the last), returns the offsets that break a word: the characters on both
	 *  sides of the wrap are alphanumeric. */
	fun brokenAt(text: CharSequence, lineEnds: List<Int>): List<Int> = lineEnds.filter { o ->
		o in 1 until text.length &&
		Character.isLetterOrDigit(text[o - 1]) && Character.isLetterOrDigit(text[o])
	}

	/** A TextView breaks a word if any of its own line-wrap boundaries (all of them except
	 *  the last) falls in the middle of an alphanumeric run. */
	fun broken(t: TextView): Boolean {
		// The layout is null until the view has been measured, so a view that hasn't been laid out
		// counts as unbroken.
		val layout = t.layout ?: return false
		// A single line has no wrap boundary, so it can't break a word.
		if (layout.lineCount < 2) return false
		return brokenAt(t.text, (0 until layout.lineCount - 1).map { layout.getLineEnd(it) }).isNotEmpty()
	}

	/** Applies the guard to every view under root. Returns true if it actually changed anything. */
	fun fit(root: View): Boolean {
		var changed = false
		walk(root) { v ->
			val t = v as? TextView ?: return@walk
			// EditText is a TextView subclass but it's an input, not a display label.
			if (v is EditText) return@walk
			// Hidden views are skipped, so only visible labels are shrunk.
			if (!v.isShown || t.text.isEmpty()) return@walk
			// A TextView using auto-size is left to it.
			if (TextViewCompat.getAutoSizeTextType(t) != TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE) return@walk

			if (!broken(t)) return@walk
			// The 8dp floor in pixels, e.g. density 2.0 gives 16px.
			val floor = 8f * t.resources.displayMetrics.density
			// Each layout pass shrinks by 8% (20px to 18.4px) and the resize triggers another
			// pass. This repeats until the word fits or the floor is reached, and then nothing
			// changes, so the loop stops.
			if (t.textSize > floor) {
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, max(floor, t.textSize * 0.92f))
				changed = true
			}
		}
		return changed
	}

	/** Installs the guard on a root view once: fits again on every global layout pass.
	 *  Best-effort, so any failure while fitting is swallowed. */
	fun install(root: View) {
		// The tag stops a second call from adding a duplicate listener.
		if (root.getTag(R.id.word_guard) != null) return
		root.setTag(R.id.word_guard, true)
		val vto = root.viewTreeObserver
		vto.addOnGlobalLayoutListener {
			try { fit(root) }
			catch (_: Throwable) { /* best-effort — never crash the view lifecycle over this */ }
		}
	}

	private fun walk(v: View, f: (View) -> Unit) {
		// Pre-order walk, so the root itself is checked too.
		f(v)
		if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), f)
	}
}
