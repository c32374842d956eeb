package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.account.LoginState
import dji.v5.manager.account.UserAccountManager
import dji.v5.manager.aircraft.flysafe.FlyZoneManager
import dji.v5.manager.aircraft.flysafe.info.FlyZoneLicenseInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * DJI's FlySafe licences, account and GEO database, reported back as sentences
 * an operator can act on.
 */
object GeoWords {

    const val NOT_APPROVAL = "Unlocking a DJI GEO zone is not an airspace approval. You still need any CASA approval the airspace requires."

    data class Licence(
        val id: Int, val title: String, val detail: String, val enabled: Boolean, val valid: Boolean,
    )

    /** Timestamps below 100,000,000,000 are taken as seconds, the rest as milliseconds. */
    fun date(t: Long): String {
        /**
         * Zero or negative means no date, shown as "--".
         */
        if (t <= 0L) return "--"
        /**
         * Values below 100,000,000,000 are seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms.
         * Anything larger passes through as milliseconds.
         */
        val ms = if (t < 100_000_000_000L) t * 1000 else t
        return SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(ms))
    }

    fun licence(id: Int, description: String?, zones: List<Int>, from: Long, to: Long,
                sn: String?, enabled: Boolean, valid: Boolean): Licence {
        // A blank description falls back to the zone list, e.g. [101, 205] gives "Zone 101, 205".
        // With no zones either, it falls back to the licence id.
        val name = description?.trim().takeIf { !it.isNullOrEmpty() }
            ?: if (zones.isNotEmpty()) "Zone ${zones.joinToString(", ")}" else "Licence $id"
        // Name the aircraft a licence is bound to by the last four characters of its serial.
        val who = when {
            // A null serial, or one shorter than four characters after trimming, is shown as any
            // aircraft.
            sn != null && sn.trim().length >= 4 -> "aircraft ending ${sn.trim().takeLast(4).uppercase()}"
            else -> "any aircraft"
        }
        return Licence(id, name, "${date(from)} to ${date(to)} · $who", enabled, valid)
    }

    /** Name, date and state joined into one line, dropping whatever is missing. */
    fun databaseLine(name: String?, stamp: Long, where: String?): String? {
        // A state on its own yields no line; it needs a name or a positive stamp.
        if (name.isNullOrBlank() && stamp <= 0L) return null
        return listOfNotNull(
            name?.trim().takeIf { !it.isNullOrEmpty() },
            if (stamp > 0L) "dated ${date(stamp)}" else null,
            where?.lowercase()?.replace('_', ' '),
        ).joinToString(" · ")
    }

    // ── DJI's FlySafe ─────────────────────────────────────────────────────────────────
    internal fun fz(): FlyZoneManager = FlyZoneManager.getInstance()

    /** The signed-in DJI account, a generic label if it has no name, or null when signed out. */
    fun account(): String? = runCatching {
        val info = UserAccountManager.getInstance().loginInfo
        // Any exception while reading login info is treated as signed out.
        if (info.loginState != LoginState.LOGGED_IN) null
        else info.account?.takeIf { it.isNotBlank() } ?: "your DJI account"
    }.getOrNull()

    /** Signs out of the DJI account and reports whether it worked. */
    fun signOut(done: (Boolean) -> Unit) = runCatching {
        // A synchronous throw also reports false, and the trailing let makes the function return
        // Unit.
        UserAccountManager.getInstance().logOutDJIUserAccount(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() = done(true)
            override fun onFailure(error: IDJIError) = done(false)
        })
    }.onFailure { done(false) }.let {}

    /** Signs out of DJI, ignoring the result, and counts the call. */
    fun signOutAll() {
        // Counted before the call, so attempts that throw still count.
        signOutCount++
        runCatching { signOut { } }
    }

    /** How many signOutAll() calls this process has made. */
    @Volatile var signOutCount: Int = 0
        /**
         * Only signOutAll changes this.
         */
        private set

    fun licences(done: (List<Licence>) -> Unit) = runCatching {
        fz().pullFlyZoneLicensesFromAircraft(object : CommonCallbacks.CompletionCallbackWithParam<List<FlyZoneLicenseInfo>> {
            // A null list reads as empty, and a failure also gives an empty list, so callers can't
            // tell them apart.
            override fun onSuccess(t: List<FlyZoneLicenseInfo>?) = done(t.orEmpty().map { l ->
                licence(l.licenseId, l.description, l.flyZoneIDs ?: emptyList(),
                    l.startTimeStamp, l.endTimeStamp, l.sn, l.isEnabled, l.isValid)
            })
            override fun onFailure(error: IDJIError) = done(emptyList())
        })
    }.getOrElse { done(emptyList()) }

    /** Turns one licence on or off, handing DJI back the [FlyZoneLicenseInfo] the
     *  aircraft listed for it. */
    fun setEnabled(id: Int, on: Boolean, done: (Boolean) -> Unit) = runCatching {
        fz().pullFlyZoneLicensesFromAircraft(object : CommonCallbacks.CompletionCallbackWithParam<List<FlyZoneLicenseInfo>> {
            override fun onSuccess(t: List<FlyZoneLicenseInfo>?) {
                // Pulled fresh so DJI gets the aircraft's own info object. An id the aircraft
                // doesn't list reports false.
                val licence = t.orEmpty().firstOrNull { it.licenseId == id } ?: return done(false)
                fz().setFlyZoneLicensesEnabled(licence, on, object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() = done(true)
                    override fun onFailure(error: IDJIError) = done(false)
                })
            }
            override fun onFailure(error: IDJIError) = done(false)
        })
    }.getOrElse { done(false) }

    /** Fetches the account's licences from DJI and pushes them to the aircraft,
     *  reporting how many were sent. */
    fun downloadAndPush(done: (String) -> Unit) = runCatching {
        fz().downloadFlyZoneLicensesFromServer(object : CommonCallbacks.CompletionCallbackWithParam<List<FlyZoneLicenseInfo>> {
            override fun onSuccess(t: List<FlyZoneLicenseInfo>?) {
                val n = t.orEmpty().size
                // Nothing is pushed when the download is empty.
                if (n == 0) return done("DJI has no unlock licences for this account.")
                fz().pushFlyZoneLicensesToAircraft(object : CommonCallbacks.CompletionCallback {
                    // The count is the downloaded total: 1 gives "1 licence", 3 gives "3
                    // licences".
                    override fun onSuccess() = done("$n licence${if (n == 1) "" else "s"} sent to the aircraft. Turn on the ones you need.")
                    override fun onFailure(error: IDJIError) = done("The licences didn't reach the aircraft. Try again with the motors off.")
                })
            }
            override fun onFailure(error: IDJIError) = done("Couldn't download licences from DJI. Check you're signed in and online.")
        })
    }.getOrElse { done("Couldn't download licences from DJI.") }

    /** Pushes the dynamic GEO database to the aircraft. */
    fun pushDatabase(done: (String) -> Unit) = runCatching {
        fz().pushFlySafeDynamicDatabaseToAircraft(object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
            // Progress is ignored; only the final result is reported.
            override fun onProgressUpdate(progress: Double?) {}
            override fun onSuccess() = done("The aircraft's GEO database is up to date.")
            override fun onFailure(error: IDJIError) = done("The GEO database didn't update. Try again with the motors off.")
        })
    }.getOrElse { done("The GEO database didn't update.") }
}
