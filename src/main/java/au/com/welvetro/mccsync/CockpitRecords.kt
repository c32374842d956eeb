package au.com.welvetro.mccsync

import android.content.Context
import dji.v5.manager.aircraft.flightrecord.FlightLogManager
import java.io.File

/**
 * The cockpit side of flight-record sync.
 *
 * The flight-record directory is taken from the SDK's flight-log manager
 * and persisted, so it is still known when the SDK is not started.
 *
 * Files modified within [WRITING_MS] of [markSimulated] are remembered as
 * simulated and left out of [source].
 */
object CockpitRecords {
    private const val PREFS = "cockpit_records"
    private const val KEY_DIR = "dir"
    private const val KEY_SIM = "simulated"

    const val WRITING_MS = 90_000L

    fun dir(ctx: Context): File? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The SDK is asked only once started; a failure or blank path falls back to the stored
        // one.
        val live = if (SdkGate.started) {
            runCatching { FlightLogManager.getInstance().flightRecordPath }
                .getOrNull()?.takeIf { it.isNotBlank() }
        } else null
        // Written only when the path changes.
        if (live != null && live != prefs.getString(KEY_DIR, null)) {
            prefs.edit().putString(KEY_DIR, live).apply()   // remember the last path the SDK reported
        }
        return (live ?: prefs.getString(KEY_DIR, null))?.let { File(it) }
    }

    /**
     * Filenames recorded by [markSimulated]; [source] skips them.
     */
    fun simulated(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, 0).getStringSet(KEY_SIM, emptySet()) ?: emptySet()

    /**
     * Marks files modified at most WRITING_MS before now: with now 1,000,000, a file at 910,000 is
     * marked, one at 909,999 is not.
     */
    fun markSimulated(ctx: Context, now: Long = System.currentTimeMillis()) {
        val writing = dir(ctx)?.listFiles()
            ?.filter { it.isFile && now - it.lastModified() <= WRITING_MS }
            ?.map { it.name } ?: return
        if (writing.isEmpty()) return
        val prefs = ctx.getSharedPreferences(PREFS, 0)
        val known = prefs.getStringSet(KEY_SIM, emptySet()) ?: emptySet()
        // Names are only ever added; nothing is written when all are already known.
        if (known.containsAll(writing)) return
        prefs.edit().putStringSet(KEY_SIM, HashSet(known + writing)).apply()
    }

    fun source(ctx: Context): RecordSource? =
        dir(ctx)?.let { CockpitRecordSource(it) { simulated(ctx) } }
}
