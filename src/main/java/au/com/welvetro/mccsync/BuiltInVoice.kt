/*
 * Speaks text offline. Each line is split into sentences and synthesized on a dedicated
 * audio-priority HandlerThread. The results pass through a blocking queue to a separate player
 * thread that streams them to an AudioTrack. open and close are reference-counted: the first open
 * starts both threads, and the last close frees the engine on the voice thread and stops both
 * threads. The engine and its word list load lazily on the first sentence. cut stamps a time, and
 * any line queued before that time is dropped at synthesis, at dequeue or during playback.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

object BuiltInVoice {
    private const val TAG = "HelmVoice"
    const val DIR = "speech"

    private const val MODEL = "$DIR/en_GB-vctk-medium.onnx"
    private const val TOKENS = "$DIR/tokens.txt"
    private const val LEXICON = "$DIR/lexicon-en-au.txt"
    private const val SPEAKER = 71
    private const val THREADS = 2
    /**
     * Caps the lines posted to the voice thread but not yet finished; enqueue refuses the
     * twenty-first.
     */
    private const val MAX_PENDING = 20

    private var tts: OfflineTts? = null
    private var known: HashSet<String>? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var player: Thread? = null
    /**
     * Incremented in enqueue and decremented when a posted line finishes, fails or could not be
     * posted.
     */
    private val pending = AtomicInteger(0)
    /**
     * Compared against each line's nanoTime queue stamp; work stamped before the latest cut is
     * abandoned.
     */
    @Volatile private var cutAt = 0L
    /**
     * Polled by the player thread; while it returns true, playback waits or stops.
     */
    @Volatile var djiBusy: () -> Boolean = { false }
    @Volatile private var present: Boolean? = null

    /**
     * The result is cached after the first call. openFd fails for compressed assets, so a plain
     * stream open is tried before reporting the model missing.
     */
    fun available(c: Context): Boolean = present ?: run {
        val ok = runCatching {
            c.applicationContext.assets.openFd(MODEL).close()
            true
        }.getOrElse {
            runCatching { c.applicationContext.assets.open(MODEL).close(); true }.getOrDefault(false)
        }
        present = ok
        ok
    }

    private class Piece(val pcm: ShortArray, val rate: Int, val queued: Long)

    private val ready = LinkedBlockingQueue<Piece>()

    /**
     * Only the first open after a full close creates threads. A voice thread retired by close may
     * still be releasing the engine, so the new thread's first task joins it before any engine()
     * load can run.
     */
    @Synchronized
    fun open(c: Context) {
        users++
        if (thread != null) return
        app = c.applicationContext
        thread = HandlerThread("helm-voice", Process.THREAD_PRIORITY_AUDIO)
            .also { it.start(); handler = Handler(it.looper) }
        // The new voice thread waits for the previous one to finish releasing its engine.
        val prev = retired
        retired = null
        if (prev != null) handler?.post { runCatching { prev.join() } }
        player = Thread({ playLoop() }, "helm-voice-play").also { it.isDaemon = true; it.start() }
        Log.i(TAG, "voice thread up")
    }

    private var app: Context? = null
    private var users = 0
    private var retired: HandlerThread? = null

    @Synchronized
    fun close() {
        // The count never drops below zero, and repeated closes return at the null handler.
        if (users > 0) users--
        if (users > 0) return
        val h = handler ?: return
        cut()
        // Posted behind any queued lines, so running synthesis finishes before the engine is
        // freed. quitSafely still lets this message run.
        h.post {
            runCatching { tts?.release() }
            tts = null
            known = null
            Log.i(TAG, "engine released")
        }
        thread?.quitSafely()
        retired = thread
        thread = null
        handler = null
        // Ends playLoop by interrupting its take or sleep.
        player?.interrupt()
        player = null
    }

    fun cut() {
        cutAt = System.nanoTime()
        // Pieces already being synthesized or played are stopped by the timestamp instead.
        ready.clear()
    }

    /**
     * Splits after . ! ? or ; followed by whitespace, keeping the punctuation. For example, "Turn
     * left. Then stop!" gives ["Turn left.", "Then stop!"], and blank input gives an empty list.
     */
    fun sentences(line: String): List<String> =
        line.split(Regex("(?<=[.!?;])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

    fun enqueue(line: String): Boolean {
        val h = synchronized(this) { handler } ?: return false
        // Increments first and then backs out, so concurrent callers cannot push past the limit.
        if (pending.incrementAndGet() > MAX_PENDING) { pending.decrementAndGet(); return false }
        val queued = System.nanoTime()
        val posted = h.post {
            try {
                Log.i(TAG, "line ${SpokenHash.of(line)} ${line.length} chars")
                for (part in sentences(line)) {
                    // Checked before each sentence, so a cut partway through a line skips its
                    // remaining sentences.
                    if (cutAt > queued) break
                    make(part, queued)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "line failed: ${e.javaClass.simpleName}")
            } finally {
                pending.decrementAndGet()
            }
        }
        // post returns false once the looper is quitting.
        if (!posted) { pending.decrementAndGet(); return false }
        return true
    }

    /**
     * Runs only on the voice thread. On failure it returns null, so the next sentence retries the
     * load.
     */
    private fun engine(): OfflineTts? {
        tts?.let { return it }
        val c = app ?: return null
        val t0 = System.currentTimeMillis()
        val words = runCatching {
            c.assets.open(LEXICON).bufferedReader().useLines { seq ->
                HashSet<String>(200_000).apply {
                    seq.forEach { line ->
                        if (!line.startsWith("#")) {
                            val sep = line.indexOf(" || ")
                            // Keeps the lowercased text before " || " on each non-comment line.
                            if (sep > 0) add(line.substring(0, sep).lowercase())
                        }
                    }
                }
            }
        }.getOrElse {
            Log.w(TAG, "word list unreadable")
            return null
        }
        val config = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                vits = OfflineTtsVitsModelConfig(
                    model = MODEL, lexicon = LEXICON, tokens = TOKENS,
                ),
                numThreads = THREADS,
                provider = "cpu",
            ),
        )
        val made = runCatching { OfflineTts(c.assets, config) }.getOrElse {
            Log.w(TAG, "engine failed: ${it.javaClass.simpleName}")
            return null
        }
        // Both fields are set only after the word list and the engine have both loaded.
        known = words
        tts = made
        Log.i(TAG, "engine ready in ${System.currentTimeMillis() - t0} ms, ${words.size} words, " +
            "${made.sampleRate()} Hz, $THREADS threads")
        return made
    }

    private fun make(sentence: String, queued: Long) {
        val engine = engine() ?: return
        val words = known ?: return
        val text = SpokenText.forEngine(sentence) { it in words }
        val t0 = System.currentTimeMillis()
        val audio = engine.generate(text, SPEAKER, 1.0f)
        val ms = System.currentTimeMillis() - t0
        val samples = audio.samples
        Log.i(TAG, "made ${SpokenHash.of(sentence)} ${sentence.length} chars: " +
            "${samples.size * 1000L / audio.sampleRate.coerceAtLeast(1)} ms of speech in $ms ms")
        // Drops output when a cut arrived while synthesis was running.
        if (samples.isEmpty() || cutAt > queued) return
        ready.put(Piece(SpokenText.fullScale(samples), audio.sampleRate, queued))
    }

    private fun playLoop() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val piece = ready.take()
                // Wait up to 30 s for DJI audio to finish before playing.
                val deadline = System.currentTimeMillis() + 30_000
                while (djiBusy() && System.currentTimeMillis() < deadline) Thread.sleep(100)
                // A cut during the wait discards the piece.
                if (cutAt > piece.queued) continue
                play(piece)
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun play(p: Piece) {
        val pcm = p.pcm
        // The buffer is in bytes and never smaller than 4096.
        val minSize = AudioTrack.getMinBufferSize(
            p.rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(4096)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(p.rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(minSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            track.play()
            var i = 0
            while (i < pcm.size) {
                if (cutAt > p.queued || djiBusy()) {
                    track.pause(); track.flush(); return
                }
                // Writes at most 1024 samples at a time, so cut and djiBusy are rechecked between
                // blocking writes. A zero or negative result stops writing.
                val n = track.write(pcm, i, minOf(1024, pcm.size - i))
                if (n <= 0) break
                i += n
            }
            // Let the tail play, but a mute always wins over a wait.
            val end = System.currentTimeMillis() + 2000 + pcm.size * 1000L / p.rate
            // The track is mono, so head position in frames equals samples played.
            while (track.playbackHeadPosition < pcm.size && System.currentTimeMillis() < end) {
                if (cutAt > p.queued || djiBusy()) {
                    track.pause(); track.flush(); return
                }
                Thread.sleep(20)
            }
        } finally {
            // stop can throw on a track that never started, but release always runs.
            runCatching { track.stop() }
            track.release()
        }
    }
}
