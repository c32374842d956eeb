/*
 * Stores a route's finish, speed and safe height as JSON keyed by route id in private shared
 * preferences; save writes it, and applied reads it back and overlays it on routes without their
 * own file.
 */
package au.com.welvetro.mccsync

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/**
 * The choices a route file does not carry (finish, speed, safe height),
 * kept per route id in shared preferences. Routes with their own file keep
 * nothing here.
 */
object RouteChoices {

    private const val PREFS = "route_choices"

    @Throws(JSONException::class)
    fun json(r: CockpitRoute): JSONObject = JSONObject().apply {
        r.finish?.let { put("finish", it) }
        put("speed", r.speed.toDouble())
        r.safeHeight?.let { put("safe_height", it) }
    }

    /**
     * A stored value replaces the route's only when valid: finish in 0..3, speed and safe height
     * finite and positive, so a stored speed of 0 keeps r.speed.
     */
    fun apply(r: CockpitRoute, kept: JSONObject?): CockpitRoute {
        if (kept == null || r.ownFile != null) return r
        val finish = if (kept.has("finish")) kept.optInt("finish", -1)
            .takeIf { it in 0..3 } else null
        val speed = kept.optDouble("speed", Double.NaN).takeIf { it.isFinite() && it > 0 }
        val safe = kept.optDouble("safe_height", Double.NaN).takeIf { it.isFinite() && it > 0 }
        return r.copy(
            speed = speed ?: r.speed,
            finish = finish ?: r.finish,
            safeHeight = safe ?: r.safeHeight,
        )
    }

    /**
     * Unreadable or malformed stored JSON yields null, so apply returns the route unchanged.
     */
    fun kept(ctx: Context, id: String): JSONObject? = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(id, null)?.let(::JSONObject)
    } catch (_: Throwable) { null }

    /**
     * Routes with their own file or a blank id are not stored, and write failures are swallowed.
     */
    fun save(ctx: Context, r: CockpitRoute) {
        if (r.ownFile != null || r.id.isBlank()) return
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(r.id, json(r).toString()).apply()
        } catch (_: Throwable) {}
    }

    fun applied(ctx: Context, r: CockpitRoute): CockpitRoute = apply(r, kept(ctx, r.id))
}
