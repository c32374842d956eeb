/*
 * Turns one server flight record in JSON into a display row, or null when the id is blank or the
 * start time won't parse. The start is read as UTC to the second, then shown in the device's
 * locale and followed by the aircraft's name, or its model when the name is blank.
 */
package au.com.welvetro.mccsync

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal object FlightRows {

    fun of(o: JSONObject, status: String): FlightRow? {
        val id = o.optString("id").takeIf(String::isNotBlank) ?: return null
        // A missing or differently shaped started_at throws or gives null, and either way the row
        // is dropped.
        val at = try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(o.optString("started_at"))?.time
        } catch (e: Exception) {
            null
        } ?: return null
        val aircraft = o.optJSONObject("aircraft")?.optString("name")?.takeIf(String::isNotBlank)
            ?: o.optJSONObject("aircraft")?.optString("model").orEmpty()
        val date = SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault())
            .format(Date(at)) + if (aircraft.isNotBlank()) " · $aircraft" else ""
        // Missing numbers count as zero, so even a sparse record shows three parts; the route and
        // simulator parts appear only when set.
        val detail = listOfNotNull(
            FlightHud.minSec(o.optDouble("air_time_s", 0.0).toInt()) + " in the air",
            "up to " + FlightHud.height(o.optDouble("max_height_m", 0.0)),
            FlightHud.distance(o.optDouble("distance_m", 0.0)) + " flown",
            o.optString("route_name").takeIf(String::isNotBlank)?.let { name -> "route: $name" },
            if (o.optBoolean("simulated")) "simulator" else null,
        ).joinToString(" · ")
        // Any other status, including an empty one, gets the not-filed tag.
        val tag = when (status) {
            "sent" -> "In Mothership"
            "waiting" -> "Goes to Mothership when linked and online"
            else -> "Not filed by Mothership"
        }
        return FlightRow(id, at, date, detail, tag)
    }
}
