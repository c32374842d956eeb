package au.com.welvetro.mccsync

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreflightTest {
    private val route = CockpitJson.route(JSONObject("""{"route":{"id":"r1","speed":8,"photos":40,
        "points":[{"lat":-32.62,"lng":115.88,"h":50},{"lat":-32.621,"lng":115.881,"h":80}]}}"""))!!
    private val ready = DemoShot.state(AircraftState(), route)
    private fun failing(s: AircraftState, r: CockpitRoute = route) =
        Preflight.run(s, r) { "${Math.round(it)} m" }.filter { !it.ok }

    @Test fun readyAircraftPassesAndEachConditionFailsItsOwnRow() {
        assertEquals(emptyList<Check>(), failing(ready))
        assertEquals(listOf("Connect the aircraft"), failing(AircraftState()).map { it.text.substringBefore(':') })
        val bad = failing(ready.copy(gpsLevel = 3, homeSet = false, compass = Sensor(false, "Calibrate the compass.")))
        assertEquals(listOf("Wait for a strong GPS signal (level 3 of 5).", "Wait until the home point is recorded.",
            "Calibrate the compass."), bad.map { it.text })
        assertTrue(Preflight.blocked(bad))
        // Warnings that don't stop the flight: a low battery, a card too small for the photos.
        val warned = failing(ready.copy(batteryPercent = 39, sdFreeMb = 500))
        assertEquals(listOf("Battery 39 %", "The SD card may fill up: 500 MB free for 40 photos."), warned.map { it.text })
        assertFalse(Preflight.blocked(warned))
        // In the simulator a failed compass is a note, not a wall.
        assertFalse(Preflight.blocked(failing(ready.copy(simulator = true, compass = Sensor(false, "Calibrate.")))))
        assertEquals("WelveTro Helm can't fly routes on Mini.",
            failing(ready.copy(model = "MINI2", modelName = "Mini")).first().text)
    }

    @Test fun heightRowsFollowTheRoutesHeightMode() {
        val high = route.copy(maxH = 130.0)
        assertEquals("Highest point 130 m: over 120 m needs CASA approval.", failing(ready, high).single().text)
        // An ASL route says how high it is above the take-off ground, and can't be flown here.
        val asl = route.copy(heightMode = "asl", maxH = 160.0, aslGround = 30.0)
        assertEquals(listOf("About 130 m above the take-off ground (30 m ASL): over 120 m needs CASA approval.",
            "Helm can't fly routes planned above sea level yet: fly this one with DJI Pilot 2, or plan it above take-off."),
            failing(ready, asl).map { it.text })
        // Return home must clear the route's top plus the margin within the aircraft's range.
        assertEquals(85, Preflight.returnHomeHeight(route, 20..500))
        assertTrue(failing(ready.copy(returnHomeHeightRange = 20..80)).single().text.startsWith("The route's highest point"))
    }
}
