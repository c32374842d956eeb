package au.com.welvetro.mccsync

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

// MccClient's record and Pilot 2 calls, apart from the sync core because they need FlightRecords and Pilot2Up.

/** The drones this controller's business flies and the unread count; null on failure. */
fun MccClient.controllerDrones(): Pair<List<FlightRecords.Drone>, Int>? = try {
    val r = call("drones", "&rc=${MccClient.enc(rcSerial)}")
    val a = r.json?.optJSONArray("drones")
    if (!r.ok || a == null) null
    else (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(FlightRecords::drone) } to
        r.json.optInt("unread")
} catch (e: IOException) {
    null
}

/** One drone's flights (null on failure) and flight groups. */
fun MccClient.droneFlightsAndGroups(sn: String): Pair<List<RecordLine>?, List<FlightRecords.RecordGroup>>? = try {
    val r = call("flights", "&sn=${MccClient.enc(sn)}&rc=${MccClient.enc(rcSerial)}")
    lastFlightsCode = r.code
    val a = r.json?.optJSONArray("flights")
    if (!r.ok || a == null) null to emptyList()
    else {
        lastHiddenLine = FlightRecords.hiddenLine(r.json.optString("hidden"))
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(FlightRecords::server) } to
            FlightRecords.groups(r.json.optJSONArray("groups"))
    }
} catch (e: IOException) {
    lastFlightsCode = 0
    null
}

/** One flight in full (track, take-off, battery…); null on failure. */
fun MccClient.droneFlight(serverId: String, sn: String): JSONObject? = try {
    val r = call("flight", "&id=${MccClient.enc(serverId)}&sn=${MccClient.enc(sn)}&rc=${MccClient.enc(rcSerial)}")
    if (r.ok) r.json?.optJSONObject("flight") else null
} catch (e: IOException) {
    null
}

/** Pilot 2's routes: which to send, each route file, and when routes were loaded. */
val MccClient.pilot2Door: Pilot2Up.Door
    get() = object : Pilot2Up.Door {
        override fun want(have: List<Pair<String, String>>): List<String>? = try {
            val r = postJson("p2want", JSONObject().put("have", JSONArray(have.map { JSONObject().put("dir", it.first).put("md5", it.second) })))
            val a = r.json?.optJSONArray("want")
            if (r.ok && a != null) (0 until a.length()).map { a.optString(it) } else null
        } catch (e: IOException) {
            null
        }

        override fun put(dir: String, name: String, kmz: ByteArray): String? = try {
            val r = call("p2put", "&dir=${MccClient.enc(dir)}&name=${MccClient.enc(name)}", kmz.inputStream(), kmz.size.toLong(), "application/octet-stream")
            if (r.ok) r.json?.optString("result") else null
        } catch (e: IOException) {
            null
        }

        override fun loads(list: List<Pilot2Routes.Load>): Boolean = try {
            postJson("p2loads", JSONObject().put("loads", JSONArray(list.map {
                JSONObject().put("dir", it.dir).put("cache", it.cache).put("at", it.atMs).put("name", it.name)
            }))).ok
        } catch (e: IOException) {
            false
        }
    }
