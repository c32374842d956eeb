package au.com.welvetro.mccsync

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// File is [[lat, lng, rec_ms, file_num, file_clock_ms], ...]: lat/lng rounded to 7
// places (~1 cm), times relative to the start time.
//
// file_num is the shot's index and file_clock_ms its file time; either is null when
// the shot has none.
public object ShotLog {
  /**
   * Example: 151.2093456789 becomes 151.2093457.
   */
  private fun rnd(v: Double): Double = Math.round(v * 1e7).toDouble() / 1e7

  public fun toJson(shots: List<Shot>, startMs: Long): JSONArray {
    val arr: JSONArray = JSONArray()
    for (s: Shot in shots) {
      // A null index or file time is written as JSON null, not 0.
      arr.put(JSONArray().put(rnd(s.lat)).put(rnd(s.lng)).put(s.atMs - startMs).put(s.index ?: JSONObject.NULL).put(s.fileMs?.minus(startMs) ?: JSONObject.NULL))
    }
    return arr
  }

  // The [lat, lng] of each shot, skipping non-finite, out-of-range and (0, 0) positions;
  // null when there is no "shots" array.
  public fun points(root: JSONObject?): MutableList<DoubleArray>? {
    val shots: JSONArray? = root?.optJSONArray("shots")
    if (shots == null) return null
    val out: MutableList<DoubleArray> = mutableListOf()
    for (i in 0 until shots.length()) {
      val s: JSONArray = shots.optJSONArray(i) ?: continue
      // Missing or non-numeric entries read as NaN, which the next check drops.
      val lat: Double = s.optDouble(0); val lng: Double = s.optDouble(1)
      if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) continue
      // Positions within 1e-6 of (0, 0) count as no fix.
      if (lat < -90 || lat > 90 || lng < -180 || lng > 180 || (abs(lat) < 1e-6 && abs(lng) < 1e-6)) continue
      out.add(doubleArrayOf(lat, lng))
    }
    // With no usable shots this is an empty list, unlike null for a missing array.
    return out
  }
}
