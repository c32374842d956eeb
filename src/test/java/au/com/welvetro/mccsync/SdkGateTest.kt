package au.com.welvetro.mccsync

import android.content.Intent
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App waits on other issues' files; this runs without it
class SdkGateTest {
    /** Many threads race to start the SDK: the block runs once, Msdk initialises once, and
     *  DJI's registration refuses (no app key), which Msdk reports as its problem. */
    @Test fun startsTheSdkOnceAndReportsTheRefusedRegistration() {
        val ran = AtomicInteger()
        val go = CountDownLatch(1)
        val threads = (1..8).map { Thread { go.await(); SdkGate.ensureStarted { ran.incrementAndGet(); Msdk.start(RuntimeEnvironment.getApplication()) } } }
        threads.forEach { it.start() }; go.countDown(); threads.forEach { it.join() }
        assertEquals(1, ran.get())
        assertTrue(SdkGate.started)
        assertEquals(1, (SDKManager.getInstance() as SDKManager).inits)
        assertTrue(Msdk.state, Msdk.state.startsWith("not registered: No DJI app key"))
        assertTrue(Msdk.problem() != null)
    }

    @Test fun onlyDjiControllersStartEagerlyAndAccessoriesAreSeen() {
        assertTrue(SdkGate.eager("DJI"))
        assertFalse(SdkGate.eager("samsung"))
        val ctx = RuntimeEnvironment.getApplication()
        assertTrue(SdkGate.accessoryPresent(ctx, Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)))
        assertFalse(SdkGate.accessoryPresent(ctx, Intent(Intent.ACTION_MAIN)))
        assertFalse(SdkGate.accessoryPresent(ctx, null))
    }

    /** Serials come from the aircraft's keys; an unread one stays empty, a negative cycle count is none. */
    @Test fun serialsAndCyclesReadTheAircraftKeys() {
        val km = KeyManager.getInstance()
        km.setValue(KeyTools.createKey(FlightControllerKey.KeySerialNumber), " 1581F5BK ", null)
        km.setValue(KeyTools.createKey(BatteryKey.KeyNumberOfDischarges), -1, null)
        assertEquals(MsdkSerials.Serials("1581F5BK", "", ""), MsdkSerials.read())
        assertEquals(null, MsdkSerials.cycles())
        km.setValue(KeyTools.createKey(BatteryKey.KeyNumberOfDischarges), 12, null)
        assertEquals(12, MsdkSerials.cycles())
    }
}
