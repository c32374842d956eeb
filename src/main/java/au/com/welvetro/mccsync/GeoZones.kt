package au.com.welvetro.mccsync

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Geo-zone overlay helpers: turns fetched zones into a GeoJSON map layer and decides
 * when to re-fetch // pure, testable decision logic only
 */
object GeoZones {
  /**
   * Zones beyond this count are dropped in list order before any are drawn.
   */
  const val MAX_ZONES = 400
  const val MAX_POINTS = 20_000 /* cap the rendered vertex count + GeoJSON size */
  const val REFETCH_M = 2000.0 /* re-query after moving this far */
  const val REFETCH_MS = 600_000L /* ...or this long (10 min) */

  /** zone category -> layer level; categories not listed are not drawn */
  fun level(category: String?): String? = when (category) {
    "RESTRICTED" -> "restricted"
    "ENHANCED_WARNING" -> "enhanced_warning"
    "AUTHORIZATION" -> "authorization"
    "WARNING" -> "warning"
    else -> null
  }

  private fun ok(lat: Double, lng: Double): Boolean =
    lat.isFinite() && lng.isFinite() && lat.absBetween(90.0) && lng.absBetween(180.0)
      && !(lat == 0.0 && lng == 0.0) /* null-island filter */

  private fun Double.absBetween(m: Double) = this in -m..m

  /** GeoJSON FeatureCollection (WGS84): circles as Point+radius(m) props, polygons as rings */
  fun geoJson(zones: List<GeoZone>): String {
    val feats = JSONArray()
    var pts = 0
    for (z in zones.take(MAX_ZONES)) {
      val props = JSONObject().apply { level(z.category)?.let { put("level", it) } }
      for ((lat, lng, radius) in z.circles) {
        // Circles need finite, in-range centres and a radius in (0, 200000] m; others are skipped
        // silently.
        if (!ok(lat, lng) || !radius.isFinite() || radius <= 0 || radius > 200_000) continue
        // Each feature parses its own copy of props, so adding radius never touches the shared
        // object used by the zone's polygons.
        feats.put(JSONObject().put("type", "Feature")
          .put("properties", JSONObject(props.toString()).put("radius", r1(radius)))
          .put("geometry", JSONObject().put("type", "Point")
            .put("coordinates", JSONArray().put(r6(lng)).put(r6(lat)))))
        // A circle counts as one vertex toward MAX_POINTS.
        pts++
      }
      for (poly in z.polygons) {
        val ring = poly.filter { ok(it.first, it.second) }
        // A ring that would pass the cap is skipped, not truncated: at 19990 points a 20-point
        // ring is dropped but a later 5-point ring still fits.
        if (ring.size < 3 || pts + ring.size > MAX_POINTS) continue
        val coords = JSONArray()
        // GeoJSON positions are [lng, lat].
        for ((lat, lng) in ring) coords.put(JSONArray().put(r6(lng)).put(r6(lat)))
        // The closing vertex is not counted in pts.
        if (ring.first() != ring.last()) coords.put(JSONArray()
          .put(r6(ring.first().second)).put(r6(ring.first().first))) /* close the ring */
        feats.put(JSONObject().put("type", "Feature")
          .put("properties", JSONObject(props.toString()))
          .put("geometry", JSONObject().put("type", "Polygon")
            .put("coordinates", JSONArray().put(coords))))
        pts += ring.size
      }
    }
    return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
  }

  private fun r6(v: Double) = "%.6f".format(Locale.ROOT, v).toDouble()
  /**
   * Radius rounds to 0.1 m: 123.456 becomes 123.5.
   */
  private fun r1(v: Double) = Math.round(v * 10) / 10.0

  /** re-fetch when we have nothing, have moved [REFETCH_M], or the cache is stale [REFETCH_MS] */
  fun due(lastLat: Double?, lastLng: Double?, lastAt: Long, lat: Double, lng: Double, now: Long) =
    lastLat == null || lastLng == null || now - lastAt >= REFETCH_MS
      || Preflight.distanceM(lastLat, lastLng, lat, lng) >= REFETCH_M
}
