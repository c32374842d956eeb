package au.com.welvetro.mccsync

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import mothership.Mothership
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README): App is created and MainActivity launched as the launcher intent launches it,
 * with the DJI stand-in (stubs/dji) and the web service stand-in (stubs/mothership) on this machine.
 * Each screen it shows is saved as a picture under target/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w960dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeStart {
    @Test fun start() {
        ShadowEnvironment.addExternalDir("sdcard")
        val app = RuntimeEnvironment.getApplication() as App
        try { androidx.work.WorkManager.getInstance(app) } catch (_: IllegalStateException) {
            androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().setExecutor { it.run() }.build())
        }
        val ms = Mothership().start()
        try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            picture(Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get().window.decorView, "home-unpaired")
            ms.pair("start", "Acme Aerial")
            App.store(app).savePairing(Pairing(ms.url(), "start", "Acme Aerial"))
            // The controller attached as a USB accessory brings the DJI SDK (its stand-in) up.
            val home = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
                .newIntent(Intent(android.hardware.usb.UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).get()
            picture(home.window.decorView, "home-paired")
        } finally { ms.stop() }
    }

    /** The whole page, the part below the window included. */
    private fun picture(decor: View, name: String) {
        ShadowLooper.idleMainLooper()
        val page = decor.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        val v = (page as? android.widget.ScrollView)?.getChildAt(0) ?: page
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val f = File("target/$name.png")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${f.absolutePath}")
        assertTrue(f.length() > 0)
    }
}
