package au.com.welvetro.mccsync

import android.content.Context
import java.io.File

/**
 * Demo mode: a feed image from a JPEG file and a demo aircraft placed on the route.
 */
object DemoShot {
    /**
     * The demo feed image: <app-external>/demo-shot/feed.jpg. Only a non-empty file up to the size
     * cap counts; anything else and there is no feed.
     */
    fun feed(ctx: Context): File? = try {
        // Null when external storage is not available.
        val root = ctx.getExternalFilesDir(null) ?: return null
        val f = File(root, "demo-shot/feed.jpg")
        // Accepts 1 to 20,000,000 bytes, so an empty or oversized file gives no feed.
        if (!f.isFile || f.length() !in 1..20_000_000) null else f
    } catch (e: Exception) { null }

    /**
     * The demo aircraft state. A connected state is returned as it is; otherwise the home point is
     * the route's first point and the aircraft sits a third of the way along it, with fixed
     * fallback positions when there is no route.
     */
    fun state(real: AircraftState, route: CockpitRoute?): AircraftState {
        // A real connection always wins over demo data.
        if (real.connected) return real
        // Index size / 3: 9 points use index 3. An empty list gives null and the fallback
        // position. One point puts the aircraft on the home point.
        val a = route?.points?.getOrNull(route.points.size / 3)
        val h = route?.points?.firstOrNull()
        // Home and aircraft fall back separately, so each can come from the route or the fixed
        // position.
        val lat = h?.lat ?: -32.6247; val lng = h?.lng ?: 115.8879
        val alat = a?.lat ?: -32.6239; val alng = a?.lng ?: 115.8884
        // Every other field is fixed demo telemetry.
        return AircraftState(
            connected = true, model = "M3E", modelName = "Mavic 3 Enterprise",
            gpsSatellites = 26, gpsLevel = 5, homeSet = true,
            homeLat = lat, homeLng = lng, lat = alat, lng = alng,
            batteryPercent = 74, compass = Sensor(true),
            imu = Sensor(true), flying = true,
            sdInserted = true, sdFreeMb = 98_000,
            returnHomeHeight = 80, returnHomeHeightRange = 20..500,
            motorsOn = true, altitude = 60.0,
            horizontalSpeed = 9.2, verticalSpeed = 0.0, gimbalPitch = -90.0,
            flightMode = "Waypoint", videoMode = false,
            zoomRatio = 1.0,
            heading = 92.0, windDms = 41, windDirection = "SOUTH_WEST",
            rtkEnabled = false,
            upLink = 100, downLink = 96,
            batteryMv = 15480, batteryTempC = 41.0, flightTimeLeftS = 1140,
            rthBatteryPercent = 17,
            iso = 100, shutter = "SHUTTER_SPEED1_1000",
            aperture = "F2_8", ev = "NEG_0P3EV",
            photosLeft = 3120,
        )
    }
}
