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
            connected = true, modelCode = "M3E", modelName = "Mavic 3 Enterprise",
            linkQuality = 26, linkLevelMax = 5, hasHomePoint = true,
            homeLat = lat, homeLng = lng, aircraftLat = alat, aircraftLng = alng,
            aircraftHeadingDeg = 74, gimbalPitchPrimary = Sensor(true),
            gimbalPitchSecondary = Sensor(true), isRecording = true,
            isUltrasonicUsed = true, remainingStorageFrames = 98_000,
            satelliteCount = 80, horizontalLimitM = 20..500,
            radarWork = true, altitudeM = 60.0,
            speedMps = 9.2, pitch = 0.0, roll = -90.0,
            pipMode = "Waypoint", awbCurrentCct = false,
            wpAccuracy = 1.0,
            signalStrengthUpload = 92.0, signalStrengthDownload = 41, connection = "SOUTH_WEST",
            individualConnected = false,
            batteryPercent = 100, batteryPercentOther = 96,
            batteryCycles = 15480, batteryVoltageV = 41.0, distanceToHeightM = 1140,
            formattedDuration = 17,
            gimbalRotation = 100, gimbalShutterSpeed = "SHUTTER_SPEED1_1000",
            gimbalAperture = "F2_8", gimbalEv = "NEG_0P3EV",
            exposureIso = 3120,
        )
    }
}
