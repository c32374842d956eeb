package au.com.welvetro.mccsync

import android.content.Context
import org.json.JSONObject

// Reads icons from the od-icons.json asset, preferring each icon's android block
// over its viewBox.
public object SharedIcons {
  // An icon path with its viewport size, vertical offset and stroke width (0 when filled).
  public data class Glyph(public val d: String, public val viewport: Float, public val translateY: Float, public val stroke: Float = 0f)

  // Parses one icon from the JSON text; null when it is missing or malformed.
  public fun parse(json: String, name: String): Glyph? {
    try {
      val def: JSONObject = JSONObject(json).getJSONObject(name)
      val android: JSONObject? = def.optJSONObject("android")
      val vb: String = def.optString("viewBox")
      val nums: MutableList<Float> = mutableListOf()
      // Only space-separated numbers are kept, so a comma-separated viewBox yields none and the
      // defaults apply.
      for (t: String in vb.split(" ")) { val f: Float? = t.toFloatOrNull(); if (f != null) nums.add(f) }
      // The android block wins, then the viewBox width, then 24. A viewBox of "0 -960 960 960"
      // gives viewport 960 and translateY 960.
      val viewport: Float = android?.optDouble("viewportWidth", Double.NaN)?.takeUnless { it.isNaN() }?.toFloat() ?: nums.getOrNull(2)?.toFloat() ?: 24f
      val translateY: Float = android?.optDouble("translateY", Double.NaN)?.takeUnless { it.isNaN() }?.toFloat() ?: nums.getOrNull(1)?.times(-1f) ?: 0f
      // Stroked glyphs carry a stroke width; filled ones get 0.
      val stroked: Boolean = def.optString("style") == "stroke"
      // A missing "d" throws, so the icon comes back null. A stroked icon with no width gets 2.
      return Glyph(def.getString("d"), viewport, translateY, if (stroked) def.optDouble("strokeWidth", 2.0).toFloat() else 0f)
    } catch (e: Exception) {
      return null
    }
  }

  public fun get(ctx: Context, name: String): Glyph? {
    try {
      // The asset is read and parsed again on every call.
      val json: String = ctx.getAssets().open("od-icons.json").bufferedReader().use { it.readText() }
      return parse(json, name)
    } catch (e: Exception) {
      return null
    }
  }
}
