/*
 * Drives Alerts.speakPage end to end under Robolectric. PcmTrack takes over AudioTrack's short
 * writes and head position, so the test can count and inspect the 16-bit samples the built-in
 * voice produces. Each test clears the shared sample list and the log, then makes a fresh Alerts.
 * Speech is made on another thread, so checks poll with waitFor until samples arrive or a
 * HelmVoice log line appears. The cases cover a line made into audible sound, the lexicon load
 * reported in the log, refusal of an over-long line, and page speech held back while Alerts'
 * djiTalking flag is set.
 */
package au.com.welvetro.mccsync

import android.media.AudioTrack
import android.util.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog

/** Robolectric's AudioTrack keeps no short[] writes: this one keeps them and plays them at once. */
@Implements(AudioTrack::class)
class PcmTrack : ShadowAudioTrack() {
    /**
     * Count of samples written by this track; it is also what the track reports as its playback
     * head.
     */
    private var frames = 0

    /**
     * Copies size samples starting at off into the shared pcm list under its lock, because the
     * voice writes from its own thread while the test reads from the test thread. It then reports
     * every sample as written.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
        synchronized(pcm) { for (i in off until off + size) pcm.add(data[i]) }
        frames += size
        return size
    }

    /**
     * Returning the written count as the head position means anything waiting on playback sees
     * each write as already played.
     */
    @Implementation
    public override fun getPlaybackHeadPosition(): Int = frames

    /**
     * Shared by every PcmTrack instance, so the test sees all audio whichever track wrote it.
     */
    companion object { val pcm = ArrayList<Short>() }
}

/** The map page's lines, spoken in the built-in voice through Alerts.speakPage, the engine and AudioTrack. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [PcmTrack::class])
class BuiltInVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var alerts: Alerts

    /**
     * Clearing the samples and the log first means counts and log checks see only this test's
     * output.
     */
    @Before fun open() {
        synchronized(PcmTrack.pcm) { PcmTrack.pcm.clear() }
        ShadowLog.clear()
        alerts = Alerts(app)
    }

    /**
     * Stops this test's Alerts so its voice thread does not write into the next test's samples.
     */
    @After fun close() = alerts.stop()

    private fun played() = synchronized(PcmTrack.pcm) { PcmTrack.pcm.size }

    /**
     * Polls every 20 ms until what is true. It gives up after ms (30 s by default) and returns
     * false, so the caller's assertion fails instead of hanging.
     */
    private fun waitFor(ms: Long = 30_000, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!what()) { if (System.currentTimeMillis() > end) return false; Thread.sleep(20) }
        return true
    }

    /**
     * True when any HelmVoice message contains part; the tests use these lines to tell how far the
     * voice got.
     */
    private fun logged(part: String) = ShadowLog.getLogsForTag("HelmVoice").any { part in it.msg }

    @Test fun aPageLineIsMadeIntoSpeechAndPlayed() {
        assertEquals(PageVoice.SAID, alerts.speakPage("Climb. Turn left."))
        assertTrue(waitFor { played() > 16_000 })
        // Peak absolute sample over everything played; anything above 1000 on the 16-bit scale
        // rules out a track of near-silence.
        val loud = synchronized(PcmTrack.pcm) { PcmTrack.pcm.maxOf { Math.abs(it.toInt()) } }
        assertTrue("silence played", loud > 1000)
    }

    @Test fun theLexiconsWordsAreRead() {
        alerts.speakPage("Hold.")
        // The engine is loaded on the first line spoken, so a line is spoken first and the test
        // waits for the engine's ready line.
        assertTrue(waitFor { logged("engine ready") })
        // Twelve "word || phones" lines, and a comment line that is not a word.
        assertTrue(logged(", 12 words, 16000 Hz"))
    }

    @Test fun aLineOverTheLimitIsRefused() {
        // One character past PageVoice.MAX_CHARS is refused at once, and the check after it shows
        // no log message containing "line " was written.
        assertEquals(PageVoice.REFUSED, alerts.speakPage("a".repeat(PageVoice.MAX_CHARS + 1)))
        assertTrue(!logged("line "))
    }

    @Test fun whileDjiTalksThePageWaits() {
        // DJI's clips (assets voice/) are not shipped here, so Alerts' own flag is raised directly.
        val talking = Alerts::class.java.getDeclaredField("djiTalking").apply { isAccessible = true }
        // With the flag raised, the line is still made into speech (the "ms of speech" log) but
        // must not reach the track. Lowering the flag lets it play.
        talking.setBoolean(alerts, true)
        alerts.speakPage("Return home.")
        assertTrue(waitFor { logged("ms of speech") })
        // Half a second with the flag up and still no samples shows the line is being held, not
        // just slow.
        Thread.sleep(500)
        assertEquals(0, played())
        talking.setBoolean(alerts, false)
        assertTrue(waitFor { played() > 0 })
    }
}
