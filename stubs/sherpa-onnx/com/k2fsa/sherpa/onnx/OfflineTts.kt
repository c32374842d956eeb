// Stand-in for sherpa-onnx's OfflineTts (served by no registry here): reads the model, tokens and lexicon from the
// assets as the engine does, and hands the synthesis on to a FreeTTS voice that the model file names.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import com.sun.speech.freetts.Voice
import com.sun.speech.freetts.VoiceDirectory
import com.sun.speech.freetts.audio.NullAudioPlayer
import java.io.ByteArrayOutputStream

class OfflineTts(assetManager: AssetManager, config: OfflineTtsConfig) {
    private val voice: Voice
    private val rate: Int
    private val symbols: Set<Char>
    private val sink = Collector()
    private val wpm: Float

    init {
        val vits = config.model.vits
        // The model file holds "key value" lines: voice_directory (a FreeTTS VoiceDirectory class), voice, sample_rate.
        // A missing file throws before the voice loads, as the engine fails on a path it cannot open.
        val meta = lines(assetManager, vits.model).associate { it.substringBefore(' ') to it.substringAfter(' ').trim() }
        val dir = Class.forName(meta.getValue("voice_directory")).getDeclaredConstructor().newInstance() as VoiceDirectory
        val name = meta.getValue("voice")
        voice = dir.voices.firstOrNull { it.name == name } ?: throw IllegalArgumentException("no voice $name in the model")
        rate = meta.getValue("sample_rate").toInt()
        // tokens.txt: "symbol id" per line; the symbol may be a space, so the id is split off at the last space.
        symbols = lines(assetManager, vits.tokens).mapNotNull { it.substring(0, it.lastIndexOf(' ').coerceAtLeast(0)).singleOrNull() }.toSet()
        val lexicon = lines(assetManager, vits.lexicon)
        voice.allocate()
        voice.audioPlayer = sink
        wpm = voice.rate
        // Lexicon lines "word || phones" give the voice its pronunciations.
        for (line in lexicon) {
            val sep = line.indexOf(" || ")
            if (sep > 0) voice.lexicon.addAddendum(line.substring(0, sep).lowercase(), null,
                line.substring(sep + 4).trim().split(Regex("\\s+")).toTypedArray())
        }
    }

    private fun lines(assets: AssetManager, path: String): List<String> =
        assets.open(path).bufferedReader().use { r -> r.readLines().filter { it.isNotBlank() && !it.startsWith("#") } }

    fun sampleRate(): Int = rate

    /** One speaker: every sid speaks with it. Characters missing from the token table are skipped. */
    @Synchronized
    fun generate(text: String, sid: Int, speed: Float): GeneratedAudio {
        val said = text.filter { it.lowercaseChar() in symbols }
        sink.bytes.reset()
        voice.rate = wpm * speed
        if (said.isNotBlank()) voice.speak(said)
        val f = sink.audioFormat ?: return GeneratedAudio(FloatArray(0), rate)
        val b = sink.bytes.toByteArray()
        val big = f.isBigEndian
        val out = FloatArray(b.size / 2) { i ->
            val hi = b[2 * i + if (big) 0 else 1].toInt()
            val lo = b[2 * i + if (big) 1 else 0].toInt() and 0xff
            ((hi shl 8) or lo) / 32768f
        }
        return GeneratedAudio(out, f.sampleRate.toInt())
    }

    fun release() {
        voice.deallocate()
    }

    /** Keeps the 16-bit samples the voice writes instead of sending them to a sound card. */
    private class Collector : NullAudioPlayer() {
        val bytes = ByteArrayOutputStream()
        private var format: javax.sound.sampled.AudioFormat? = null
        override fun setAudioFormat(f: javax.sound.sampled.AudioFormat) { format = f }
        override fun getAudioFormat() = format
        override fun write(b: ByteArray) = write(b, 0, b.size)
        override fun write(b: ByteArray, off: Int, len: Int): Boolean { bytes.write(b, off, len); return true }
    }
}
