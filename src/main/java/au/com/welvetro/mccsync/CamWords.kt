/*
 * Turns camera enum names into panel text: each lookup returns null for an unlisted name, and
 * video() builds a resolution and frame-rate label from two enum names.
 */
package au.com.welvetro.mccsync

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Enum name → text mapping for the camera panel. An unknown name maps
 *  to null. */
object CamWords {
    /**
     * The map is rebuilt on every call, and the lookup is exact and case-sensitive.
     */
    fun ratio(n: String): String? = mapOf(
        "RATIO_4COLON3" to "4:3", "RATIO_16COLON9" to "16:9",
        "RATIO_3COLON2" to "3:2", "RATIO_SQUARE" to "1:1",
        "RATIO_18COLON9" to "18:9", "RATIO_5COLON4" to "5:4",
    )[n]

    fun photoFormat(n: String): String? = mapOf(
        "RAW" to "RAW", "JPEG" to "JPEG",
        "RAW_JPEG" to "JPEG+RAW", "TIFF_8_BIT" to "TIFF 8-bit",
        "TIFF_14_BIT" to "TIFF 14-bit", "RADIOMETRIC_JPEG" to "R-JPEG",
        "HEIC" to "HEIC", "RAW_HEIC" to "HEIC+RAW",
    )[n]

    fun videoFormat(n: String): String? = mapOf(
        "MOV" to "MOV", "MP4" to "MP4",
    )[n]

    fun whiteBalance(n: String): String? = mapOf(
        "AUTO" to "Auto", "SUNNY" to "Sunny", "CLOUDY" to "Cloudy",
        "WATER_SURFACE" to "Water surface", "INDOOR_INCANDESCENT" to "Incandescent",
        "INDOOR_FLUORESCENT" to "Fluorescent", "NATURAL" to "Natural",
        "UNDERWATER" to "Underwater",
    )[n]

    /** e.g. ("RESOLUTION_DISP_3840X2160", "RATE_30FPS") → "3840x2160 30fps";
     *  fractional rates keep their meaningful digits: "RATE_29DOT970FPS" →
     *  "29.97fps". */
    fun video(res: String, rate: String): String? {
        // Takes the first run of 3–4 digits, X, then 3–4 digits, in either letter case; with no
        // match the result is null.
        val dims = Regex("(\\d{3,4})X(\\d{3,4})", RegexOption.IGNORE_CASE).find(res)
            ?: return null
        val fps = Regex("RATE_(\\d+)(?:DOT(\\d+))?FPS").find(rate) ?: return null
        // Trailing zeros are dropped from the fraction: "29DOT970" gives "29.97", and "25DOT000"
        // or plain "30" has no decimal point.
        val num = fps.groupValues[1] +
            fps.groupValues[2].trimEnd('0').let { if (it.isEmpty()) "" else ".$it" }
        // Always joins the dimensions with a lowercase x, whatever the case in res.
        return "${dims.groupValues[1]}x${dims.groupValues[2]} ${num}fps"
    }
}
