/*
 * Keeps one job context in a private SharedPreferences file. set writes every field together with
 * the current time, and get returns the four core fields only if that time falls on today. Every
 * other accessor goes through get first, so a context from an earlier day behaves exactly like no
 * context. name and colour enrich the context from cached job records, and name writes a resolved
 * client back so later calls skip the lookup.
 */
package au.com.welvetro.mccsync

import android.content.Context
import org.json.JSONException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The live job context — which job is worked, its site, and the time it
 * was set. A context only counts on the day it was set.
 */
object JobContext {
    private const val P = "job_context"

    /**
     * Overwrites every key, including the time stamp, so each call replaces the whole previous
     * context; absent coordinates are stored as empty strings, which siteJson reads back as null.
     */
    fun set(
        ctx: Context,
        jobId: String,
        jobTitle: String,
        siteKey: String,
        siteName: String,
        lat: Double? = null,
        lng: Double? = null,
        started: Boolean = true,
        // The job's client; "" when unknown.
        client: String = "",
    ) = ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
        .putString("job", jobId).putString("title", jobTitle).putString("site", siteKey)
        .putString("siteName", siteName).putLong("at", System.currentTimeMillis())
        // A present-but-idle context must not count as a started job.
        .putBoolean("started", started)
        .putString("lat", lat?.toString() ?: "").putString("lng", lng?.toString() ?: "")
        .putString("client", client)
        .apply()

    /** The client recorded for this context, "" if none was recorded
     *  or no context is set. */
    fun client(ctx: Context): String {
        get(ctx) ?: return ""
        val p = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        return p.getString("client", "").orEmpty()
    }

    /** The display name, built from the client and the job title. When no
     *  client was recorded, resolve it from the cached job records and store
     *  it. Null when no context is set. */
    fun name(ctx: Context): String? {
        val ids = get(ctx) ?: return null
        var client = client(ctx)
        if (client.isBlank()) {
            // Looks the client up in both the job's own cached record and the cached job list,
            // keyed by the job id in ids[0].
            val resolved = JobsRules.clientFrom(
                JobsClient.cached(ctx, "op=job&id=${ids[0]}"),
                JobsClient.cached(ctx, "op=list"), ids[0],
            )
            if (resolved != null) {
                // Stores the resolved client so later calls skip the lookup; an unresolved client
                // stays blank and is looked up again next time.
                ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putString("client", resolved).apply()
                client = resolved
            }
        }
        // ids[1] is the job title recorded by set.
        return JobsRules.jobName(client, ids[1], "")
    }

    /** The job's colour from the cached job record; null when no context
     *  is set. */
    fun colour(ctx: Context): String? {
        val ids = get(ctx) ?: return null
        return MapFacts.jobColour(JobsClient.cached(ctx, "op=job&id=${ids[0]}"))
    }

    /** Whether a job is actually worked — distinct from merely present
     *  (see set()). */
    fun isStarted(ctx: Context): Boolean =
        get(ctx) != null && ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getBoolean("started", true)

    /** The context's site as JSON, built from the captured site key, name,
     *  stored fix (when present) and job id. Null when no context is set. */
    @Throws(JSONException::class)
    fun siteJson(ctx: Context): String? {
        val ids = get(ctx) ?: return null
        val p = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        // Coordinates that are empty or not numeric reach the JSON builder as null.
        return WorkSiteRules.json(
            ids[2], ids[3],
            p.getString("lat", "")?.toDoubleOrNull(),
            p.getString("lng", "")?.toDoubleOrNull(),
            ids[0],
        )
    }

    /**
     * Clearing also removes the time stamp, so get returns null afterwards.
     */
    fun clear(ctx: Context) = ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().clear().apply()

    /** The live job context as (id, title, siteKey, siteName), or null
     *  when none is set for today. */
    fun get(ctx: Context): List<String>? {
        val p = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        val at = p.getLong("at", 0L)
        // at is 0 when nothing was ever set or after clear. A context also lapses at local
        // midnight: one set at 23:50 reads as null at 00:10.
        if (at == 0L || !sameDay(at, System.currentTimeMillis())) return null
        return listOf(
            p.getString("job", "") ?: "",
            p.getString("title", "") ?: "",
            p.getString("site", "") ?: "",
            p.getString("siteName", "") ?: "",
        )
    }

    fun sameDay(a: Long, b: Long): Boolean {
        // Compares calendar dates in the default time zone; Locale.ROOT keeps the digit format
        // fixed whatever the device locale.
        val f = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        return f.format(Date(a)) == f.format(Date(b))
    }
}
