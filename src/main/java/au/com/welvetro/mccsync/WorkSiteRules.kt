package au.com.welvetro.mccsync

import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the JSON for a work site from a geofence. Any non-blank key is usable and name
 * may be blank, but lat/lng must be present and within range, otherwise null is returned.
 */
object WorkSiteRules {
	@Throws(JSONException::class)
	fun json(key: String, name: String, lat: Double?, lng: Double?, job: String): String? {
		// A blank name is allowed, but a blank key is not.
		if (key.isBlank() || lat == null || lng == null) return null
		// Bounds are inclusive. NaN fails both range checks, so it also returns null.
		if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
		return JSONObject().put("key", key).put("name", name).put("lat", lat).put("lng", lng).put("job", job).toString()
	}
}
