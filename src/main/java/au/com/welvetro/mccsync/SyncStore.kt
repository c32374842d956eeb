package au.com.welvetro.mccsync

import java.io.File
import java.util.Properties

/**
 * On-disk state for the sync feature. Everything lives under one directory:
 *
 *  - `state.properties` — pairing + status (a `java.util.Properties`), written
 *    atomically (write-temp → rename).
 *  - `acked.txt`        — SHA-256s the server has confirmed, one per line.
 *  - `too-big.txt`      — files logged as over the server limit, as `sha\tname` lines.
 *  - `sha-index.tsv`    — the sha cache, see [loadIndex].
 */
class SyncStore(private val dir: File) {

    init {
        dir.mkdirs()
    }

    // Caches of the ledger files, loaded on demand and accessed under LOCK.
    private var acked: MutableSet<String>? = null
    private var tooBig: HashMap<String, String>? = null

    /** Called after a change to the stored state; failures are ignored. */
    @Volatile var onChange: (() -> Unit)? = null
    private fun changed() {
        // A failing listener is swallowed because the state is already saved, and the caller's
        // change must not look as if it failed.
        try {
            onChange?.invoke()
        } catch (e: Exception) {
        }
    }

    private val stateFile = File(dir, "state.properties")
    private val ackFile = File(dir, "acked.txt")
    private val bigFile = File(dir, "too-big.txt")
    private val indexFile = File(dir, "sha-index.tsv")

    // --- pairing / status (persisted) ---------------------------------------

    /** An update build waiting to be installed. */
    data class UpdateReady(val versionCode: Int, val versionName: String, val path: String)

    data class Status(
        val pairing: Pairing?,
        val revoked: Boolean,
        val lastSyncAt: Long,
        val lastAttemptAt: Long,
        val lastError: String?,
        val sent: Int,
        val waiting: Int,
        val tooBig: Int,
        /** Set once by [setFlySeen]. */
        val flySeen: Boolean,
        /** A build waiting to be installed, or null. */
        val update: UpdateReady?,
        /** The stored sync note, or null. */
        val note: String? = null,
    )

    /** Reads `state.properties`; callers hold LOCK. */
    private fun loadProps(): Properties {
        val p = Properties()
        // A missing file gives empty Properties, so every getter falls back to its default.
        if (stateFile.exists()) stateFile.inputStream().use { p.load(it) }
        return p
    }

    /** Writes to a temp file, then renames it over `state.properties`. */
    private fun saveProps(p: Properties) {
        val tmp = File(dir, "state.properties.tmp")
        tmp.outputStream().use { p.store(it, null) }
        // On some file systems the rename fails when the target already exists, so the old file is
        // deleted and the rename is tried again.
        if (!tmp.renameTo(stateFile)) {
            stateFile.delete()
            tmp.renameTo(stateFile)
        }
    }

    /** Load, mutate and save under LOCK, then fire [onChange]. */
    private fun edit(mutate: (Properties) -> Unit) {
        synchronized(LOCK) {
            val p = loadProps(); mutate(p); saveProps(p)
        }
        // onChange runs only after LOCK is released, so a listener never runs while the lock is
        // held.
        changed()
    }

    fun pairing(): Pairing? = synchronized(LOCK) {
        val p = loadProps()
        val url = p.getProperty("url") ?: return null
        Pairing(url, p.getProperty("token") ?: return null, p.getProperty("name") ?: "Mothership")
    }

    /** True once [markRevoked] has run and nothing has cleared it since. */
    fun isRevoked(): Boolean = synchronized(LOCK) { loadProps().getProperty("revoked") == "1" }

    fun savePairing(pairing: Pairing) {
        synchronized(LOCK) {
            val old = loadProps()
            // Pairing with another business drops the stored NTRIP and GeoWords sessions.
            if (NtripVault.linkChangesBusiness(old.getProperty("url"), pairing.url)) {
                NtripVault.forgetAll()
                GeoWords.signOutAll()
            }
            // Re-pairing with the same URL keeps the ledgers and counters even if the token
            // changes.
            if (old.getProperty("url") != pairing.url) {
                // A new server URL resets the ack and too-big ledgers and the sync counters.
                ackFile.delete()
                bigFile.delete()
                // The caches are cleared so the next access reloads from the deleted files and
                // starts empty.
                acked = null; tooBig = null
                old.remove("lastSyncAt")
                old.remove("waiting")
            }
            old.setProperty("url", pairing.url)
            old.setProperty("token", pairing.token)
            old.setProperty("name", pairing.name)
            // Re-pairing clears the revoked flag and the last error.
            old.remove("revoked")
            old.remove("lastError")
            saveProps(old)
        }
        changed()
    }

    /** Store the operator name; a blank name is ignored. */
    fun updateOperatorName(name: String) {
        if (name.isBlank()) return
        edit { it.setProperty("name", name) }
    }

    /** Store the product flags the server reported; a null removes that flag. */
    fun setProducts(portal: Boolean?, portalPlus: Boolean?, mothership: Boolean? = null) {
        edit { p ->
            if (portal == null) p.remove("portal") else p.setProperty("portal", if (portal) "1" else "0")
            if (portalPlus == null) p.remove("portalPlus") else p.setProperty("portalPlus", if (portalPlus) "1" else "0")
            if (mothership == null) p.remove("mothership") else p.setProperty("mothership", if (mothership) "1" else "0")
        }
    }

    /** Store the synced units and per-quantity units, leaving a value as it was when it
     *  is null or invalid, then republish the merged result to [Units]. */
    fun setUnits(m: String?, each: String? = null) {
        val clean = Units.clean(m)
        // When neither value is usable, nothing is written and nothing is republished.
        if (clean == null && each == null) return
        edit { p ->
            if (clean != null) p.setProperty("units", clean)
            if (each != null) p.setProperty("units_each", Units.eachJson(Units.cleanEach(each)))
        }
        // Units are read back from the stored state so the published values include local
        // overrides merged in.
        Units.mode = units()
        Units.each = unitsEach()
    }

    /** Set this phone's own units, dropping its per-quantity overrides, and republish. */
    fun setLocalUnits(m: String?) {
        val clean = Units.clean(m) ?: return
        edit { it.setProperty("units_local", clean); it.remove("units_each_local") }
        Units.mode = clean
        Units.each = unitsEach()
    }

    /** Store this phone's per-quantity overrides; an empty map removes them. */
    fun setLocalEach(each: Map<String, String>) {
        val json = Units.eachJson(each)
        // A "{}" result removes the key instead of storing an empty object.
        edit { p -> if (json == "{}") p.remove("units_each_local") else p.setProperty("units_each_local", json) }
        Units.each = unitsEach()
    }

    /** The local compass display choice, "degrees" until one is stored. */
    fun direction(): String = synchronized(LOCK) {
        Units.cleanDirection(loadProps().getProperty("direction_local")) ?: "degrees"
    }

    /** Store the compass display choice and publish it. */
    fun setDirection(d: String?) {
        val clean = Units.cleanDirection(d) ?: return
        edit { it.setProperty("direction_local", clean) }
        Units.direction = clean
    }

    fun localEach(): Map<String, String> = synchronized(LOCK) { Units.cleanEach(loadProps().getProperty("units_each_local")) }

    /** The synced per-quantity units; empty while local units are set. */
    fun syncedEach(): Map<String, String> = synchronized(LOCK) {
        val p = loadProps()
        // Setting local units hides the synced per-quantity units entirely.
        if (Units.clean(p.getProperty("units_local")) != null) emptyMap()
        else Units.cleanEach(p.getProperty("units_each"))
    }

    /** The synced and local per-quantity units merged by [UnitsRules]. */
    fun unitsEach(): Map<String, String> = synchronized(LOCK) {
        val p = loadProps()
        UnitsRules.each(
            Units.clean(p.getProperty("units_local")) != null,
            Units.cleanEach(p.getProperty("units_each")),
            Units.cleanEach(p.getProperty("units_each_local")),
        )
    }

    fun localUnits(): String? = synchronized(LOCK) { Units.clean(loadProps().getProperty("units_local")) }

    /** Local units, else synced units, else "aviation_metric". */
    fun units(): String = synchronized(LOCK) {
        val p = loadProps()
        Units.clean(p.getProperty("units_local")) ?: Units.clean(p.getProperty("units")) ?: "aviation_metric"
    }

    /**
     * A missing flag counts as true; only an explicit "0" turns it off.
     */
    fun hasMothership(): Boolean = synchronized(LOCK) { loadProps().getProperty("mothership") != "0" }

    /** The live target for the stored product flags. The portal-and-up answer is true when
     *  either portal flag is set, null when neither is known, and false otherwise. */
    fun liveTarget(): String = synchronized(LOCK) {
        val p = loadProps()
        LiveWords.target(
            flag(p, "mothership"),
            (flag(p, "portalPlus") == true || flag(p, "portal") == true).takeIf { flag(p, "portalPlus") != null || flag(p, "portal") != null },
        )
    }

    /** Tri-state boolean out of the product flags (null = never said). */
    private fun flag(p: Properties, key: String): Boolean? = when (p.getProperty(key)) {
        "1" -> true
        "0" -> false
        else -> null
    }

    /** "Portal" when paired, not revoked, and granted portal or portal+; otherwise null. */
    fun portalTile(): String? = synchronized(LOCK) {
        val p = loadProps()
        // A missing or blank token, or a revoked pairing, gives null whatever the product flags
        // say.
        p.getProperty("token")?.takeIf { it.isNotBlank() && p.getProperty("revoked") != "1" } ?: return null
        if (p.getProperty("portalPlus") == "1" || p.getProperty("portal") == "1") "Portal" else null
    }

    /** Drop the revoked flag. */
    fun clearRevoked() = edit { it.remove("revoked") }

    /** Mark the pairing revoked, forgetting the stored NTRIP and GeoWords sessions. */
    fun markRevoked() = edit {
        NtripVault.forgetAll()
        GeoWords.signOutAll()
        it.setProperty("revoked", "1")
        it.remove("lastError")
    }

    /** Forget the token, name, status and product flags, and the stored NTRIP and GeoWords
     *  sessions. The server URL is kept. */
    fun disconnect() = edit { p ->
        NtripVault.forgetAll()
        GeoWords.signOutAll()
        // The URL, lastSyncAt, flySeen, units, note and update keys stay. A later pairing with the
        // same URL therefore keeps the ack ledger.
        for (k in listOf(
            "token",
            "name",
            "revoked",
            "lastError",
            "waiting",
            "lastAttemptAt",
            "portal",
            "portalPlus",
            "mothership",
        )) p.remove(k)
    }

    // --- status updates from the service ------------------------------------

    fun recordAttempt(now: Long) = edit { it.setProperty("lastAttemptAt", now.toString()) }

    fun recordSuccess(now: Long) = edit {
        it.setProperty("lastSyncAt", now.toString())
        it.remove("lastError")
    }

    fun setError(message: String?) = edit {
        if (message == null) it.remove("lastError") else it.setProperty("lastError", message)
    }

    fun setWaiting(n: Int) = edit { it.setProperty("waiting", n.toString()) }

    /** Record that a fly ack has arrived. */
    fun setFlySeen() = edit { it.setProperty("flySeen", "1") }

    /** Persist [note], writing (and notifying) only when it changes. */
    fun setNote(note: String?) {
        // The value is compared first so an unchanged note causes no rewrite and no notification;
        // null matches an absent key.
        if (note == synchronized(LOCK) { loadProps().getProperty("syncNote") }) return
        edit { if (note == null) it.remove("syncNote") else it.setProperty("syncNote", note) }
    }

    fun status(): Status = synchronized(LOCK) {
        val p = loadProps()
        // A pairing needs both url and token; the name falls back to "Mothership".
        val pairing = if (p.getProperty("token") != null && p.getProperty("url") != null)
            Pairing(p.getProperty("url"), p.getProperty("token"), p.getProperty("name") ?: "Mothership")
        else null
        Status(
            pairing = pairing,
            revoked = p.getProperty("revoked") == "1",
            lastSyncAt = p.getProperty("lastSyncAt")?.toLongOrNull() ?: 0L,
            lastAttemptAt = p.getProperty("lastAttemptAt")?.toLongOrNull() ?: 0L,
            lastError = p.getProperty("lastError"),
            sent = ackedSet().size,
            waiting = p.getProperty("waiting")?.toIntOrNull() ?: 0,
            tooBig = bigMap().size,
            flySeen = p.getProperty("flySeen") == "1",
            update = readyFrom(p),
            note = p.getProperty("syncNote"),
        )
    }

    // --- update pending install ----------------------------------------------

    private fun readyFrom(p: Properties): UpdateReady? {
        // Both the version code and the path are required. The name falls back to the code as
        // text, for example 42 gives "42".
        val vc = p.getProperty("updateVersionCode")?.toIntOrNull() ?: return null
        val path = p.getProperty("updatePath") ?: return null
        return UpdateReady(vc, p.getProperty("updateVersionName") ?: "$vc", path)
    }

    fun updateReady(): UpdateReady? = synchronized(LOCK) { readyFrom(loadProps()) }

    fun setUpdateReady(versionCode: Int, versionName: String, path: String) = edit {
        it.setProperty("updateVersionCode", versionCode.toString())
        it.setProperty("updateVersionName", versionName)
        it.setProperty("updatePath", path)
    }

    fun clearUpdateReady() = edit {
        it.remove("updateVersionCode")
        it.remove("updateVersionName")
        it.remove("updatePath")
    }

    /** When the last update check ran, 0 if never. */
    fun lastUpdateCheck(): Long =
        synchronized(LOCK) { loadProps().getProperty("lastUpdateCheck")?.toLongOrNull() ?: 0L }

    fun setLastUpdateCheck(ms: Long) = edit { it.setProperty("lastUpdateCheck", ms.toString()) }

    /** The newest build the user has been told about, 0 if none. */
    fun updateNotifiedVersion(): Int =
        synchronized(LOCK) { loadProps().getProperty("updateNotified")?.toIntOrNull() ?: 0 }

    fun setUpdateNotifiedVersion(vc: Int) = edit { it.setProperty("updateNotified", vc.toString()) }

    // --- sha ledger -----------------------------------------------------------

    private fun ackedSet(): MutableSet<String> {
        // Each ledger is read from disk once per store instance and then kept in memory; callers
        // hold LOCK.
        acked?.let { return it }
        val set = HashSet<String>()
        // Lines are trimmed and blank lines are skipped.
        if (ackFile.exists()) ackFile.forEachLine { val s = it.trim(); if (s.isNotEmpty()) set.add(s) }
        acked = set
        return set
    }

    private fun bigMap(): HashMap<String, String> {
        tooBig?.let { return it }
        val map = HashMap<String, String>()
        if (bigFile.exists()) bigFile.forEachLine {
            // With limit 2, only the first tab splits. A line with no tab gives the sha an empty
            // name, and blank shas are skipped.
            val parts = it.split('\t', limit = 2)
            if (parts[0].isNotBlank()) map[parts[0]] = if (parts.size > 1) parts[1] else ""
        }
        tooBig = map
        return map
    }

    // The ledger caches are plain HashSet/HashMap, so every access holds LOCK.
    fun isAcked(sha: String): Boolean = synchronized(LOCK) { ackedSet().contains(sha) }

    /**
     * onChange fires after the lock is released, even when the sha was already acked.
     */
    fun markAcked(sha: String) = synchronized(LOCK) {
        // The line is appended only when the sha is new to the set, so this store never writes a
        // duplicate.
        if (ackedSet().add(sha)) ackFile.appendText("$sha\n")
    }.also { changed() }

    fun isTooBig(sha: String): Boolean = synchronized(LOCK) { bigMap().containsKey(sha) }

    fun markTooBig(sha: String, name: String) = synchronized(LOCK) {
        // Tabs and newlines in the name become spaces, so the first tab on each line still
        // separates the sha and each entry stays on one line.
        if (bigMap().put(sha, name) == null) bigFile.appendText("$sha\t${name.replace('\t', ' ').replace('\n', ' ')}\n")
    }

    // --- sha cache -------------------------------------------------------------
    //
    // Stored as one `key\tsha` line per entry; the last tab splits key from value.

    fun loadIndex(): Map<String, String> {
        val m = HashMap<String, String>()
        synchronized(LOCK) {
            if (indexFile.exists()) indexFile.forEachLine {
                // The last tab is the split, so keys may contain tabs while the sha value must
                // not. A line with no tab, or with an empty key (i == 0), is skipped.
                val i = it.lastIndexOf('\t')
                if (i > 0) m[it.substring(0, i)] = it.substring(i + 1)
            }
        }
        return m
    }

    /** Replace the index with [index], writing a temp file and renaming it into place. */
    fun saveIndex(index: Map<String, String>) = synchronized(LOCK) {
        val tmp = File(dir, "sha-index.tsv.tmp")
        tmp.bufferedWriter().use { w ->
            for ((k, v) in index) {
                // Newlines in a key become spaces so each entry stays on one line; tabs are left
                // alone because loading splits at the last tab.
                w.write(k.replace('\n', ' '))
                w.write("\t")
                w.write(v)
                w.write("\n")
            }
        }
        // Same delete-and-retry as saveProps, for when renaming over an existing file fails.
        if (!tmp.renameTo(indexFile)) { indexFile.delete(); tmp.renameTo(indexFile) }
        Unit
    }

    /**
     * LOCK is shared by every SyncStore in the process, even ones on different directories.
     */
    companion object {
        /** Process-wide lock for the stored state and the ledgers. */
        val LOCK = Any()
    }
}
