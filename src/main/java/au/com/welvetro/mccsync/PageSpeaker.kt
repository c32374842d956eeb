package au.com.welvetro.mccsync

import android.content.Context
import android.content.SharedPreferences

/**
 * Speaks page lines through the built-in engine: the voice setting is read
 * on every line, the engine is opened only if it is available, and lines
 * pass through a rate gate. [say] returns what it did - see [PageVoice].
 */
class PageSpeaker(context: Context) {
    private val app: Context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE)
    private val gate = PageVoice.Gate()
    private var open = BuiltInVoice.available(app).also { if (it) BuiltInVoice.open(app) }

    fun say(text: String?): String =
        PageVoice.route(text, prefs.getBoolean("voice_alerts", true), open, gate, System.currentTimeMillis()) {
            BuiltInVoice.enqueue(it)
        }

    fun stop() {
        if (open) { open = false; BuiltInVoice.close() }
    }
}
