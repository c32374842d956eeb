package au.com.welvetro.mccsync

import mothership.Mothership
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

/** Records and crash reports against the Mothership stand-in, with a pairing to its address. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MothershipTest {
    private val ms = Mothership().start().apply { pair("t1") }
    private val pairing = Pairing(ms.url(), "t1", "Desk")

    @After fun stop() = ms.stop()

    private fun log(id: String, start: String, sn: String) = JSONObject().put("v", 1).put("id", id).put("started_at", start)
        .put("ended_at", start.replace(":00Z", ":40Z")).put("air_time_s", 40).put("route_id", "r9")
        .put("aircraft", JSONObject().put("sn", sn).put("name", "M3E"))
        .put("track", JSONArray().put(JSONArray().put(-33.9).put(151.2)).put(JSONArray().put(-33.91).put(151.21)))

    @Test fun recordsListTheServersDronesAndFlightsMergedWithLocalLogsAndOpenOne() {
        val client = MccClient(pairing, "UA")
        listOf(log("a", "2024-05-01T01:00:00Z", "SN1"), log("b", "2024-05-02T01:00:00Z", "SN1"))
            .forEach { assertEquals(UploadResult.Acknowledged, client.uploadFlightLog(it.toString())) }
        // What RecordsActivity.load does with the replies: one local log is also on the server, one is not.
        val local = listOf(FlightRecords.local(log("a", "2024-05-01T01:00:05Z", "SN1"), "/logs/a.json")!!,
            FlightRecords.local(log("c", "2024-05-03T01:00:00Z", "SN1"), "/logs/c.json")!!)
        val drones = FlightRecords.drones(client.controllerDrones()!!.first, local)
        val sn = FlightRecords.pickDrone(drones, "", null)
        assertEquals("SN1", sn)
        val (flights, groups) = client.droneFlightsAndGroups(sn)!!
        val merged = FlightRecords.merge(local, flights, sn)
        assertEquals(listOf("local:c", "server:b", "server:a"), merged.map { it.key })
        assertEquals("/logs/a.json", merged[2].localPath)
        assertEquals(listOf("a", "b"), groups.single().ids)
        // One flight opens with its path and the charts' data.
        val flight = client.droneFlight(merged[2].serverId!!, sn)
        assertEquals(2, FlightRecords.points(flight).size)
        client.droneFlightsAndGroups("NOPE")
        assertEquals(404, client.lastFlightsCode)
    }

    @Test fun aCrashReportGoesOnceToTheAddressTheSettingNames() {
        assertEquals(CrashSend.URL, CrashSend.url())
        ShadowSystemProperties.override("debug.helm.crash_url", "http://localhost:${ms.port}/helm-crash.php")
        // CrashSend.body throws on any crash text (hidden strings), so the post starts from a body.
        val code = CrashSend.post(CrashSend.url(), JSONObject().put("helm", "2.9.2").put("crash", "x").toString(), "UA")
        assertTrue(CrashSend.markSent(code))
        assertEquals(1, ms.crashes.size)
    }
}
