/*
 * Turns each aircraft-state update into spoken alert lines, a repeating proximity beep and
 * recording start/stop sounds, each gated by its own flag in the "ui" preferences. A line to be
 * said first looks for a bundled WAV clip in the asset index. Found clips are queued and played
 * one at a time on a single MediaPlayer. Lines with no clip go to TextToSpeech once it has
 * initialised. Any given line is dropped if it was said less than 15 s earlier. The beep is a
 * Runnable on the main looper that replays the current level's sample every second until the level
 * returns to 0. Page text is routed through PageVoice to BuiltInVoice, which is opened on first
 * use. stop() tears all of this down.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaActionSound
import android.media.MediaPlayer
import android.media.SoundPool
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

class Alerts(context: Context) {
    private val app: Context = context.applicationContext
    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Threaded through AlertRules.lines: each update passes it in and replaces it with the value
     * returned.
     */
    private var seen = AlertRules.Seen()
    /**
     * Time in milliseconds when each exact line was last said; entries are never removed.
     */
    private val saidAt = HashMap<String, Long>()

    private var pool: SoundPool? = null
    /**
     * Beep level (1..3) mapped to its SoundPool sample id; a level whose load threw has no entry
     * and stays silent.
     */
    private val clip = HashMap<Int, Int>()
    private var shutter: MediaActionSound? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var tone: ToneGenerator? = null
    /**
     * Current beep level, where 0 means silent; the beep Runnable reads it on every tick.
     */
    private var level = 0
    /**
     * Null until the first update, so the first state seen plays no recording sound.
     */
    private var wasRecording: Boolean? = null

    private val beep = object : Runnable {
        override fun run() {
            val l = level
            // Returning without reposting is what ends the loop once the level drops to 0.
            if (l == 0) return
            try { clip[l]?.let { pool?.play(it, 1f, 1f, 1, 0, 1f) } } catch (_: Throwable) {}
            main.postDelayed(this, 1000)
        }
    }

    init {

        try {
            pool = SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build()
        } catch (_: Throwable) { pool = null }

        try {
            shutter = MediaActionSound().apply {
                load(MediaActionSound.SHUTTER_CLICK)
                load(MediaActionSound.START_VIDEO_RECORDING)
                load(MediaActionSound.STOP_VIDEO_RECORDING)
            }
        } catch (_: Throwable) {}

        try {
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // If the callback runs before the constructor has assigned tts, it returns
                    // here and ttsReady stays false, leaving speech off.
                    val e = tts ?: return@TextToSpeech
                    val loc = Locale("en", "AU")
                    // A negative availability code means the Australian locale is missing, so
                    // plain English is used instead.
                    e.language = if (e.isLanguageAvailable(loc) >= 0) loc else Locale.ENGLISH
                    ttsReady = true
                }
            }
        } catch (_: Throwable) { tts = null }
        try { tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80) } catch (_: Throwable) { tone = null }

        for (l in 1..3) {
            try { pool?.let { p -> clip[l] = p.load(context.applicationContext, AlertRules.beepClip(l), 1) } }
            catch (e: Throwable) {}
        }
    }

    /**
     * Only passed through to AlertRules.nearestSensed; it is volatile because it may be written
     * from another thread.
     */
    @Volatile var multiModes: Boolean? = null

    private val pageGate = PageVoice.Gate()
    private var pageVoiceOpen = false

    @Volatile private var djiTalking = false

    // Spoken line -> clip file name, read from "clip|line" rows of the asset index.
    private val clips: Map<String, String> by lazy {
        // A row "a|b" maps the trimmed b to a; rows with no bar or a leading bar are skipped, and
        // a later duplicate line wins. Any read failure yields an empty map, so every line falls
        // back to speech.
        try {
            app.assets.open("voice/index.txt")
                .bufferedReader().use { r ->
                    r.readLines().mapNotNull { line ->
                        val i = line.indexOf('|')
                        if (i <= 0) null else line.substring(i + 1).trim() to line.substring(0, i)
                    }.toMap()
                }
        } catch (e: Throwable) { emptyMap() }
    }

    private val clipQueue = ArrayDeque<String>()
    private var clipPlayer: MediaPlayer? = null

    private fun playClip(line: String): Boolean {
        val file = clips[line.trim()] ?: return false
        clipQueue.addLast(file)
        // Starts playback only when no player is active; otherwise the running chain reaches this
        // file later.
        if (clipPlayer == null) nextClip()
        return true
    }

    private fun nextClip() {
        val file = clipQueue.removeFirstOrNull()
        // An empty queue clears the busy flag that BuiltInVoice reads through djiBusy.
        if (file == null) { clipPlayer = null; djiTalking = false; return }
        djiTalking = true

        BuiltInVoice.cut()
        try {
            val p = MediaPlayer()
            clipPlayer = p
            p.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            app.assets.openFd("voice/$file.wav").use { fd ->
                p.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            // Completion and error both post the next clip to the main thread, so clips play
            // strictly in queue order.
            p.setOnCompletionListener { it.release(); main.post { nextClip() } }
            p.setOnErrorListener { mp, _, _ -> try { mp.release() } catch (e: Throwable) {}; main.post { nextClip() }; true }
            p.prepare(); p.start()
        } catch (e: Throwable) {
            try { clipPlayer?.release() } catch (x: Throwable) {}
            clipPlayer = null
            main.post { nextClip() }
        }
    }

    fun voiceOn() = prefs.getBoolean(VOICE, true)
    fun soundsOn() = prefs.getBoolean(SOUNDS, true)

    fun update(s: AircraftState, lowPct: Int?, critPct: Int?, maxAlt: Int?, trafficLine: String?, obstacleLine: String?, maxDist: Int? = null) {
        val (lines, next) = AlertRules.lines(seen, s, lowPct, critPct, maxAlt, trafficLine, obstacleLine, maxDist) { Pilot2Voice.words(it) }
        seen = next
        if (voiceOn()) for (l in lines) say(l)

        val nearest = AlertRules.nearestSensed(s.obstacles, s.avoidance, s.fcFlightMode, multiModes, s.model)
        // Warn and brake distances default to 6.0 and 3.0 m; sounds off forces level 0, which
        // stops the beep.
        val l = if (soundsOn()) AlertRules.beepLevel(nearest, s.obstacleLimits.warnH ?: 6.0, s.obstacleLimits.brakeH ?: 3.0, s.flying, true) else 0
        if (l != level) {
            try {
                val n = nearest?.let { String.format(java.util.Locale.ROOT, "%.1f", it) }
                android.util.Log.i("HelmBeep", "level=" + l + " nearest=" + n + " m flying=" + s.flying + " sim=" + s.simulator)
            } catch (e: Throwable) {}
        }
        setLevel(l)

        val rec = s.recording
        val prev = wasRecording
        wasRecording = rec
        // Plays a sound only on an actual change between two known states.
        if (prev != null && prev != rec && soundsOn()) play(if (rec) MediaActionSound.START_VIDEO_RECORDING else MediaActionSound.STOP_VIDEO_RECORDING)
    }

    fun speak(line: String) { if (voiceOn()) say(line) }

    fun speakPage(text: String?): String {
        // BuiltInVoice is opened at most once, and only when it reports that it is available.
        if (!pageVoiceOpen && BuiltInVoice.available(app)) {
            pageVoiceOpen = true

            BuiltInVoice.open(app)
            BuiltInVoice.djiBusy = { djiTalking }
        }
        return PageVoice.route(text, voiceOn(), pageVoiceOpen, pageGate, System.currentTimeMillis()) { line ->
            BuiltInVoice.enqueue(line)
        }
    }

    fun photoTaken() { if (soundsOn()) play(MediaActionSound.SHUTTER_CLICK) }

    private fun play(what: Int) { try { shutter?.play(what) } catch (_: Throwable) {} }

    private fun said(line: String, how: String) {
        try { android.util.Log.i("HelmVoice", "said " + SpokenHash.of(line) + " " + line.length + " chars, " + how) } catch (_: Throwable) {}
    }

    private fun say(line: String) {
        val now = System.currentTimeMillis()
        // A line never said defaults to 0 and passes; one said at t=0 is dropped at t=10 000 and
        // allowed again at t=15 000.
        if (now - (saidAt[line] ?: 0L) < 15_000) return
        if (playClip(line)) { saidAt[line] = now; said(line, "clip"); return }
        val engine = tts ?: return
        // Returning before the time is recorded lets the same line be tried again as soon as
        // speech is ready.
        if (!ttsReady) return
        saidAt[line] = now
        said(line, "speech")
        try { @Suppress("DEPRECATION") engine.speak(line, TextToSpeech.QUEUE_ADD, null, "helm-$now") } catch (_: Throwable) {}
    }

    private fun setLevel(l: Int) {
        val was = level
        level = l
        // Posts only on a 0-to-nonzero transition, so a single loop runs; a change from 2 to 3
        // just switches the sample on the next tick.
        if (l != 0 && was == 0) main.post(beep)
        if (l == 0) main.removeCallbacks(beep)
    }

    fun stop() {
        setLevel(0)
        clipQueue.clear(); try { clipPlayer?.release() } catch (_: Throwable) {}
        clipPlayer = null; djiTalking = false
        if (pageVoiceOpen) { pageVoiceOpen = false; BuiltInVoice.djiBusy = { false }; BuiltInVoice.close() }
        try { pool?.release() } catch (_: Throwable) {}
        try { tts?.stop(); tts?.shutdown() } catch (_: Throwable) {}; tts = null; ttsReady = false
        try { tone?.release() } catch (_: Throwable) {}; tone = null
        try { shutter?.release() } catch (_: Throwable) {}
    }

    companion object {
        const val VOICE = "voice_alerts"
        const val SOUNDS = "alert_sounds"
    }
}
