/*
 * Inflates the home layout under Robolectric with the app theme, then checks that the layout's
 * resource id and entry names resolve to the expected values. It also checks that the views home
 * looks up have the widget types and parent kinds it casts to, and that a raw sound and a font
 * asset can be opened and read.
 */
package au.com.welvetro.mccsync

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The linked resources keep the shipped ids, and home's layout holds what MainActivity casts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeLayoutTest {
    @Test fun homeLayoutInflatesWithTheShippedIds() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(0x7f0a0000, R.layout.activity_main)
        assertEquals("activity_main", ctx.resources.getResourceEntryName(R.layout.activity_main))
        assertEquals("scan_prompt", ctx.resources.getResourceEntryName(0x7f0d3def))
        // The theme is set on ctx before inflating, because the layout is inflated against ctx's
        // current theme.
        ctx.setTheme(R.style.AppTheme)
        val root = LayoutInflater.from(ctx).inflate(R.layout.activity_main, null)
        assertTrue(root.findViewById<android.view.View>(R.id.connectButton) is Button)
        assertTrue(root.findViewById<android.view.View>(R.id.codeInput) is EditText)
        assertTrue(root.findViewById<android.view.View>(R.id.themeButton).parent is LinearLayout)
        assertTrue(root.findViewById<android.view.View>(R.id.modelSwap).layoutParams is FrameLayout.LayoutParams)
        // read() returns -1 only at end of stream, so a result of 0 or more proves the resource
        // holds at least one byte.
        assertTrue(ctx.resources.openRawResource(R.raw.dji_radar_beep_500).use { it.read() } >= 0)
        assertTrue(ctx.assets.open("fonts/Montserrat-wght.ttf").use { it.read() } >= 0)
    }
}
