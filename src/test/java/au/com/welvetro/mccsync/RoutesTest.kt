/*
 * Covers the route path from cockpit JSON to an aircraft file and back: CockpitJson.route turns
 * route JSON into a CockpitRoute, Wpml.kmz writes it as a zipped WPML file for a model from
 * WpmlAircraftTable, and Pilot2Routes finds such files under a mission folder, reads them back and
 * flags changes. Also checked are the phone's route store and its rules, the four totals cells,
 * and the horizon and flight-direction math of DjiAttitude. routeJson builds a three-point route,
 * optionally above sea level, and unzip pulls the text of one entry out of a KMZ.
 */
package au.com.welvetro.mccsync

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutesTest {
    /**
     * !! fails the test at once if the table has no entry for M3E.
     */
    private val m3e = WpmlAircraftTable.forModel("M3E")!!

    /**
     * Each point carries a different mix of actions; asl adds height_mode "asl" and geoid_n 20.
     */
    private fun routeJson(asl: Boolean = false) = JSONObject("""{"route":{"id":"r1","name":"Paddock",
        "type":"waypoint","speed":8,"height":60,"minutes":3.2,"length_m":1250,"photos":12,
        "cfg":{"finish":1},"shoot":"time","interval":2,${if (asl) "\"height_mode\":\"asl\",\"geoid_n\":20," else ""}
        "points":[{"lat":-32.62,"lng":115.88,"h":50,"pitch":-90,"photo":true,"n":30},
          {"lat":-32.621,"lng":115.881,"h":60,"hover":5,"videoStart":true,"heading":270,"photoEvery":10},
          {"lat":-32.622,"lng":115.88,"h":70,"pitch":-45,"videoStop":true,"pano":true}]}}""")

    /**
     * Reads entries until one's name ends with the given ending and returns its text; if none
     * does, first() throws.
     */
    private fun unzip(kmz: ByteArray, ending: String): String = ZipInputStream(ByteArrayInputStream(kmz)).use { z ->
        generateSequence { z.nextEntry }.first { it.name.endsWith(ending) }.let { String(z.readBytes()) }
    }

    @Test fun cockpitJsonRouteWritesKmzWithEachPointsActions() {
        val r = CockpitJson.route(routeJson())!!
        // maxH is the highest point's h, 70 on the third point.
        assertEquals(70.0, r.maxH, 0.0)
        // The route is timed because shoot is "time".
        assertTrue(r.timed)
        assertEquals(30.0, r.points[0].n!!, 0.0)
        val wl = unzip(Wpml.kmz(r, m3e), "waylines.wpml")
        // Regex's dot doesn't match line breaks here, so this finds only placemarks written on a
        // single line.
        val marks = Regex("<Placemark>(.*?)</Placemark>").findAll(wl).map { it.groupValues[1] }.toList()
        assertEquals(3, marks.size)
        val funcs = marks.map { m -> Regex("<wpml:actionActuatorFunc>(\\w+)<").findAll(m).map { it.groupValues[1] }.toList() }
        assertEquals(listOf("gimbalRotate", "takePhoto"), funcs[0])
        // The second point's videoStart, hover and photoEvery give startRecord, hover and
        // takePhoto, in that order.
        assertEquals(listOf("startRecord", "hover", "takePhoto"), funcs[1])
        assertEquals(listOf("gimbalRotate", "panoShot", "stopRecord"), funcs[2])
        // A heading of 270 is written as -90, that is 270 - 360.
        assertTrue(marks[1].contains("<wpml:hoverTime>5<") && marks[1].contains("<wpml:waypointHeadingAngle>-90<"))
        // A timed route shoots every 2 s (the route's interval floors 10 m at 8 m/s).
        assertTrue(marks[1].contains("multipleTiming</wpml:actionTriggerType><wpml:actionTriggerParam>2.0<"))
        // cfg finish 1 is written as noAction.
        assertTrue(wl.contains("<wpml:finishAction>noAction<"))
    }

    @Test fun cockpitJsonRefusesABadPointAndKeepsOnlyWholeOutlineAreas() {
        // A single point raised to h 9001 makes the whole route null; the point is not just
        // dropped.
        val bad = routeJson().apply { getJSONObject("route").getJSONArray("points").getJSONObject(1).put("h", 9001) }
        assertNull(CockpitJson.route(bad))
        val list = CockpitJson.routes(JSONObject("""{"ok":true,"routes":[{"id":"a","points":3,
            "outline_area":[[[-32,115],[-32.1,115],[-32.1,115.1]],[[-32,115],[-32.1,115]]]}]}"""))!!
        // The two-point ring is dropped and the three-point ring is kept.
        assertEquals(1, list.routes[0].outlineArea.size)
    }

    @Test fun pilot2KmzFromAMissionFolderReadsBackAndAChangeIsSeen() {
        val planned = CockpitJson.route(routeJson(asl = true))!!
        val base = Files.createTempDirectory("dji").toFile()
        // A Pilot 2 style tree, base/Mission/KML/<folder>, holding one KMZ.
        val mission = File(base, "Mission/KML/5b1c").apply { mkdirs() }
        File(mission, "Paddock.kmz").writeBytes(Wpml.kmz(planned, m3e))
        val entry = Pilot2Routes.list(Pilot2Routes.roots(base).single()).single()
        // The entry id is "p2:" followed by the mission folder's name.
        assertEquals("p2:5b1c", entry.id)
        val r = Pilot2Routes.parse(entry.id, entry.name, entry.file.readBytes())!!
        // EGM96 template heights are flown; each point keeps its geoid height as n.
        assertEquals("asl", r.heightMode)
        assertEquals("EGM96", r.datum)
        fun key(p: RoutePoint) = listOf(p.lat, p.lng, p.h, p.n, p.pitch, p.hover, p.videoStart, p.videoStop)
        // Before comparing, each planned point gets n from nAt, since the file read back keeps
        // each point's geoid height as n.
        assertEquals(planned.points.map { key(it.copy(n = planned.nAt(it))) }, r.points.map(::key))
        // A photo-every leg reads back as photos taken at its start point.
        assertEquals(listOf(true, true, false), r.points.map { it.photo })
        // An unchanged route is not blocked.
        assertNull(Pilot2Routes.block(r, m3e))
        val moved = r.copy(points = r.points.mapIndexed { i, p -> if (i == 1) p.copy(h = p.h + 1) else p })
        // Raising one point by 1 m makes block return CHANGED.
        assertEquals(Pilot2Routes.CHANGED, Pilot2Routes.block(moved, m3e))
    }

    private val builder = """{"id":"00112233445566aa","name":"Fence line","type":"waypoint","taps":[[-32.62,115.88],[-32.621,115.881]]}"""

    @Test fun localRoutesSaveAndList() {
        val store = LocalRoutes(File(Files.createTempDirectory("lr").toFile(), "routes.json"))
        // The now passed in becomes the summary's createdMs, 1000.
        assertTrue(store.save(builder, now = 1_000).getBoolean("ok"))
        // put stores the full route for this id; without it the route isn't listed, as the re-save
        // below shows.
        assertTrue(store.put("00112233445566aa", routeJson().getJSONObject("route").toString()).getBoolean("ok"))
        val s = store.summaries().single()
        assertEquals(listOf(3, 12), listOf(s.points, s.photos))
        assertEquals(listOf(3.2, 1250.0, 70.0), listOf(s.minutes, s.lengthM, s.maxH))
        // A route saved on this phone is listed as by "this controller".
        assertEquals(listOf(1L, 1_000L, "this controller"), listOf(s.at, s.createdMs, s.by))
        assertEquals(listOf(50.0, 60.0, 70.0), store.route("00112233445566aa")!!.points.map { it.h })
        // A re-save drops the stored payload, so the route stops being flyable until put again.
        store.save(builder, now = 2_000)
        assertTrue(store.summaries().isEmpty())
    }

    @Test fun localRouteRulesRefuseWhatCantBeStored() {
        // A latitude of 91 is out of range, and an unknown type is refused.
        assertNull(LocalRouteRules.cleanRow("""{"type":"waypoint","taps":[[91,0]]}""", 0))
        assertNull(LocalRouteRules.cleanRow("""{"type":"bogus","taps":[[1,2]]}""", 0))
        val pts = routeJson().getJSONObject("route")
        // A speed of 30 refuses the whole point list.
        assertNull(LocalRouteRules.cleanPoints(JSONObject(pts.toString()).put("speed", 30).toString()))
        pts.getJSONArray("points").getJSONObject(0).put("h", 1501)
        // A single point at h 1501 refuses the whole list.
        assertNull(LocalRouteRules.cleanPoints(pts.toString()))
    }

    @Test fun routeTotalsGivesFourCells() {
        // Metric with no per-quantity settings, so 1250 m shows as "1.25 km" and 3.2 minutes as "3
        // min".
        Units.mode = "metric"; Units.each = emptyMap()
        val r = CockpitJson.route(routeJson())!!
        assertEquals(listOf("Length" to "1.25 km", "Time" to "3 min", "Highest" to "70 m", "Photos" to "12"), RouteTotals.cells(r))
    }

    @Test fun djiAttitudeHorizonLevelAtZeroAndTiltsWithRoll() {
        // A 90° horizontal view at 16:9, which the horizon and direction-mark math below use.
        val p = DjiFpv.fromHfov(90.0, 16 / 9.0)
        val level = DjiAttitude.horizon(1920, 1080, 0f, 0f, 0f, p)
        assertEquals(0f, level.rotate, 1e-3f)
        assertEquals(0f, level.offsetY, 1e-2f)
        // A 30° roll turns the horizon by 30° in size; the sign isn't checked.
        assertEquals(30f, Math.abs(DjiAttitude.horizon(1920, 1080, 0f, 0f, 30f, p).rotate), 1e-2f)
        val pitched = DjiAttitude.horizon(1920, 1080, 0f, 10f, 0f, p)
        assertEquals(0f, pitched.rotate, 1e-3f)
        // A 10° pitch moves the horizon more than 50 pixels and leaves it level.
        assertTrue(Math.abs(pitched.offsetY) > 50f)
        // Flying straight north at zero attitude the flight-direction mark sits at the centre.
        val v = DjiAttitude.speedVector(1920, 1080, 0f, 0f, 0f, 5f, 0f, 0f, p)!!
        assertEquals(0f, v.first, 1e-2f); assertEquals(0f, v.second, 1e-2f)
        // The same speed reversed gives null, so no flight-direction mark is placed.
        assertNull(DjiAttitude.speedVector(1920, 1080, 0f, 0f, 0f, -5f, 0f, 0f, p))
    }
}
