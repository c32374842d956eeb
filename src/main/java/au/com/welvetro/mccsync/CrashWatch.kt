package au.com.welvetro.mccsync

import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-process listeners; [tell] runs each one, ignoring any that fail.
 */
object CrashWatch {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun add(f: () -> Unit) { listeners.addIfAbsent(f) }
    fun remove(f: () -> Unit) { listeners.remove(f) }
    fun tell() { for (f in listeners) runCatching(f) }
    /** How many listeners are registered. */
    fun listening() = listeners.size
}
