package au.com.welvetro.mccsync

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import dji.v5.manager.diagnostic.DJIDeviceHealthInfo
import dji.v5.manager.diagnostic.DeviceHealthManager
import dji.v5.manager.diagnostic.WarningLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

/** The five screens, each opened from what starts it in the app, against the DJI and web service stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /** Taps what shows [text]: the view itself or the nearest holder that takes taps. */
    private fun tap(a: Activity, text: String) {
        var v: View = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle()
    }
    private fun idle() = ShadowLooper.idleMainLooper()

    /** The aircraft is on: the SDK started and the stand-in's aircraft connected. */
    private fun aircraftOn() {
        app.startDji()
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), true, null)
    }

    /** Home, and the screen its control [id] starts. */
    private fun <T : Activity> fromHome(id: Int, cls: Class<T>): T {
        ShadowEnvironment.addExternalDir("sdcard")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(id).performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(cls.name, next.component?.className)
        return Robolectric.buildActivity(cls, next).setup().get().also { idle() }
    }

    @Test fun healthMessagesShowInTheirTilesAndATilesItems() {
        aircraftOn()
        DeviceHealthManager.standIn().raise(DJIDeviceHealthInfo("0x16090001", WarningLevel.SERIOUS_WARNING, "Battery temperature too low", "Warm the battery before take-off.", 6))
        DeviceHealthManager.standIn().raise(DJIDeviceHealthInfo("0x1A010040", WarningLevel.CAUTION, "Vision sensor blocked", "", 11))
        val hms = fromHome(R.id.hmsPill, HmsActivity::class.java)
        val shown = texts(hms)
        assertTrue(shown.toString(), "Battery" in shown && "Vision Positioning" in shown && "Avionics" in shown)
        assertEquals(2, shown.count { it == "1 message" })
        tap(hms, "Battery")
        assertTrue(texts(hms).toString(), "Battery temperature too low. Warm the battery before take-off." in texts(hms))
        assertTrue("Serious warning" in texts(hms))
    }
}
