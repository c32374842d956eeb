package au.com.welvetro.mccsync

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * The mission markers painted on the live map, kept on the phone so they can
 * be painted before the network answers.
 *
 * One stored body, one ETag. [js] is what paints it.
 */
object MapMarks {
    private const val PREFS_NAME = "map_marks"

    const val EVERY_MS: Long = 60_000

    /** The stored body and its ETag. */
    fun stored(ctx: Context): Pair<String?, String?> {
        val sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return sp.getString("body", null) to sp.getString("etag", null)
    }

    fun save(ctx: Context, body: String, etag: String?) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("body", body).putString("etag", etag).apply()
    }

    fun forget(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * The call that moves the marks. Pass null to remove them.
     * Returns null when the body is not valid JSON.
     */
    fun js(body: String?, job: String?): String? {
        if (body == null) {
            return "(function(){try{if(window.odCockpit&&window.odCockpit.marks)window.odCockpit.marks(null);}catch(e){}})()"
        }
        val literal = try {
            // Re-serialising the body checks that it is one JSON object and makes it a literal
            // that can be spliced straight into the script; an array or other text is rejected.
            JSONObject(body).toString()
        } catch (e: Exception) {
            // A body that cannot be parsed is not worth evaluating at all.
            return null
        }
        // JSONObject.quote escapes the job so it stays one string literal: "A1" gives
        // {"job":"A1"}.
        val opts = if (job.isNullOrBlank()) "{}" else "{\"job\":${JSONObject.quote(job)}}"
        // The script evaluates to whatever marks returns, or -1 when marks is absent or throws.
        return "(function(){try{if(window.odCockpit&&window.odCockpit.marks)return " +
            "window.odCockpit.marks($literal,$opts);}catch(e){}return -1;})()"
    }

    /** The current job, if one is set. */
    fun job(ctx: Context): String? = JobContext.get(ctx)?.getOrNull(0)?.takeIf { it.isNotBlank() }

    /**
     * Fetch on a background thread, store on success, and hand the fresh body
     * back so the caller can paint it.
     */
    fun fetch(ctx: Context, fresh: (String) -> Unit) {
        // Without a pairing nothing is fetched and fresh is never called.
        val p = App.store(ctx).pairing() ?: return
        // Sending the stored ETag lets the server answer Same, which keeps the stored body and
        // paints nothing.
        val etag = stored(ctx).second
        Thread {
            when (val r = try {
                MccClient(p, App.userAgent()).cockpitMarks(etag)
            } catch (t: Throwable) {
                // Any Throwable, errors included, becomes Failed, so the thread always reaches the
                // result handling.
                MarksResult.Failed(t.javaClass.simpleName)
            }) {
                is MarksResult.Ok -> {
                    // Saving first keeps the stored copy equal to what is painted; fresh runs on
                    // this background thread, not the main thread.
                    save(ctx, r.body, r.etag)
                    fresh(r.body)
                }
                is MarksResult.Same -> Unit
                is MarksResult.Revoked -> {
                    // The link is gone, so the stored marks are dropped.
                    forget(ctx)
                    // A failure while logging is swallowed so it cannot end the thread.
                    try { Log.i("HelmMap", "marks: link revoked") } catch (t: Throwable) {}
                }
                is MarksResult.Failed -> try {
                    Log.i("HelmMap", "marks not fetched: ${r.message}")
                } catch (t: Throwable) {}
            }
        }.start()
    }
}
