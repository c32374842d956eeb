/*
 * Packs a CockpitRoute into a two-file KMZ archive and returns it as bytes. kmz checks ASL routes,
 * adapts the route with WpmlRules.forAircraft, then renders template.kml and waylines.wpml from
 * that adapted route and stores both uncompressed in a zip. Both documents share the NS prolog,
 * the missionConfig block and the placemarks builder, whose forTemplate flag picks which per-point
 * fields each file gets. Numbers pass through n, formatCoordinate and round2 with Locale.ROOT, so
 * the output does not depend on the device locale. The object keeps no mutable state, and every
 * value is built fresh on each call.
 */
package au.com.welvetro.mccsync

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToLong

/** Writes a CockpitRoute into a DJI KMZ (template.kml + waylines.wpml). */
object Wpml {
    // XML prolog and KML root shared by both files.
    private const val NS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<kml xmlns=\"http://www.opengis.net/kml/2.2\"" +
        " xmlns:wpml=\"http://www.dji.com/wpmz/1.0.2\">" +
        "<Document>"

    /**
     * Prints whole values without a decimal part, so 20.0 becomes "20", and prints anything else
     * through %s, so 12.5 stays "12.5". NaN fails the equality test and infinities fail the 1e15
     * bound, so neither reaches roundToLong.
     */
    internal fun n(value: Double): String =
        if (value == Math.rint(value) && Math.abs(value) < 1e15) value.roundToLong().toString()
        else "%s".format(Locale.ROOT, value)

    // Coordinates: fixed 8 dp (~1 cm) — Double formatting would emit E-7 *scientific* notation.
    private fun formatCoordinate(value: Double): String = "%.8f".format(Locale.ROOT, value)

    /**
     * Rounds to two decimals through a Long, for example 123.456 gives 12345.6, rounds to 12346
     * and ends as 123.46.
     */
    private fun round2(value: Double): Double = Math.round(value * 100) / 100.0

    /**
     * Replaces & first so that the entities added by the later replacements are not escaped a
     * second time. Quotes are left as they are, so the result only suits element text and not
     * attribute values.
     */
    private fun esc(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // ── mission config (shared by both files) ────────────────────────────────

    private fun missionConfig(aircraft: WpmlAircraft, route: CockpitRoute): String {
        // Unpacks the pair from WpmlRules.PILOT2_LOST into the exitOnRCLost value and the RC-lost
        // action.
        val (lostBehavior, lostAction) = WpmlRules.PILOT2_LOST
        // A null finish counts as index 0, and an index with no entry in FINISH falls back to
        // FINISH[0]; finish = 7 with fewer entries therefore writes the first action.
        val finishAction = WpmlRules.FINISH.getOrNull(route.finish ?: 0) ?: WpmlRules.FINISH[0]
        // When the lost action is empty, the executeRCLostAction element is left out entirely.
        val rcLostTag = if (lostAction.isNotEmpty())
            "<wpml:executeRCLostAction>$lostAction</wpml:executeRCLostAction>" else ""
        // The take-off security height defaults to 20 when the route has none.
        val security = n(route.safeHeight ?: 20.0)
        // Transit speed defaults to 10 and is clamped to 1..15, so 22 is written as "15" and 0.5
        // as "1".
        val speed = n((route.transitSpeed ?: 10.0).coerceIn(1.0, 15.0))
        val airframe = aircraft.droneEnum
        val sub = aircraft.droneSub
        val payloadEnum = aircraft.payloadEnum
        val payloadPos = aircraft.payloadPos
        return "<wpml:missionConfig><wpml:flyToWaylineMode>safely</wpml:flyToWaylineMode>" +
            "<wpml:finishAction>$finishAction</wpml:finishAction>" +
            "<wpml:exitOnRCLost>$lostBehavior</wpml:exitOnRCLost>$rcLostTag" +
            "<wpml:takeOffSecurityHeight>$security</wpml:takeOffSecurityHeight>" +
            "<wpml:globalTransitionalSpeed>$speed</wpml:globalTransitionalSpeed>" +
            "<wpml:droneInfo><wpml:droneEnumValue>$airframe</wpml:droneEnumValue>" +
            "<wpml:droneSubEnumValue>$sub</wpml:droneSubEnumValue></wpml:droneInfo>" +
            "<wpml:payloadInfo><wpml:payloadEnumValue>$payloadEnum</wpml:payloadEnumValue>" +
            "<wpml:payloadPositionIndex>$payloadPos</wpml:payloadPositionIndex></wpml:payloadInfo>" +
            "</wpml:missionConfig>"
    }

    // ── per-point pieces ─────────────────────────────────────────────────────

    private fun headingParam(point: RoutePoint): String {
        // A POI wins over a heading. The poi array is read as lng, lat and an optional third
        // value, but it is written in lat,lng order.
        val poi = point.poi
        if (poi != null) {
            val poiLng = formatCoordinate(poi[0])
            val poiLat = formatCoordinate(poi[1])
            // A two-element poi gets 0 as its third value, which prints as "0".
            val poiAgl = n(if (poi.size > 2) poi[2] else 0.0)
            return "<wpml:waypointHeadingParam><wpml:waypointHeadingMode>towardPOI</wpml:waypointHeadingMode>" +
                "<wpml:waypointPoiPoint>$poiLat,$poiLng,$poiAgl</wpml:waypointPoiPoint>" +
                "<wpml:waypointHeadingPathMode>followBadArc</wpml:waypointHeadingPathMode></wpml:waypointHeadingParam>"
        }
        val heading = point.heading
        if (heading != null) {
            // Maps headings above 180 into the negative range and rounds to a whole number, for
            // example 270 gives -90 and 190.4 gives -169.6 and then -170. A heading of exactly 180
            // stays 180.
            val angle = Math.round(if (heading > 180) heading - 360 else heading)
            return "<wpml:waypointHeadingParam><wpml:waypointHeadingMode>smoothTransition</wpml:waypointHeadingMode>" +
                "<wpml:waypointHeadingAngle>$angle</wpml:waypointHeadingAngle>" +
                "<wpml:waypointHeadingPathMode>followBadArc</wpml:waypointHeadingPathMode></wpml:waypointHeadingParam>"
        }
        // A point with neither a POI nor a heading follows the wayline.
        return "<wpml:waypointHeadingParam><wpml:waypointHeadingMode>followWayline</wpml:waypointHeadingMode></wpml:waypointHeadingParam>"
    }

    /**
     * actionId must be unique within its group; placemarks numbers the ids from 0 for each point.
     */
    private fun action(id: Int, func: String, param: String): String =
        "<wpml:action><wpml:actionId>$id</wpml:actionId>" +
            "<wpml:actionActuatorFunc>$func</wpml:actionActuatorFunc>" +
            "<wpml:actionActuatorFuncParam>$param</wpml:actionActuatorFuncParam></wpml:action>"

    /**
     * Only pitch rotation is enabled; roll, yaw and the timed rotation are switched off with zero
     * angles.
     */
    private fun gimbal(pitch: Double, payloadPos: Int): String =
        "<wpml:gimbalHeadingYawBase>aircraft</wpml:gimbalHeadingYawBase><wpml:gimbalRotateMode>absoluteAngle</wpml:gimbalRotateMode>" +
            "<wpml:gimbalPitchRotateEnable>1</wpml:gimbalPitchRotateEnable><wpml:gimbalPitchRotateAngle>${n(pitch)}</wpml:gimbalPitchRotateAngle>" +
            "<wpml:gimbalRollRotateEnable>0</wpml:gimbalRollRotateEnable><wpml:gimbalRollRotateAngle>0</wpml:gimbalRollRotateAngle>" +
            "<wpml:gimbalYawRotateEnable>0</wpml:gimbalYawRotateEnable><wpml:gimbalYawRotateAngle>0</wpml:gimbalYawRotateAngle>" +
            "<wpml:gimbalRotateTimeEnable>0</wpml:gimbalRotateTimeEnable><wpml:gimbalRotateTime>0</wpml:gimbalRotateTime>" +
            "<wpml:payloadPositionIndex>$payloadPos</wpml:payloadPositionIndex>"

    private fun photoParam(payloadPos: Int): String =
        "<wpml:payloadPositionIndex>$payloadPos</wpml:payloadPositionIndex>" +
            "<wpml:useGlobalPayloadLensIndex>0</wpml:useGlobalPayloadLensIndex>"

    /**
     * Builds one Placemark per route point, with a zero-based index. group and lastPitch live
     * outside the loop, so group ids keep counting across all points and a gimbal turn is written
     * only when the pitch differs from the last one written.
     */
    private fun placemarks(route: CockpitRoute, aircraft: WpmlAircraft, forTemplate: Boolean): String {
        val out = StringBuilder()
        var group = 0
        var lastPitch: Double? = null
        val payloadPos = aircraft.payloadPos
        route.points.forEachIndexed { i, point ->
            out.append("<Placemark><Point><coordinates>")
                .append(formatCoordinate(point.lng)).append(',').append(formatCoordinate(point.lat))
                .append("</coordinates></Point><wpml:index>").append(i).append("</wpml:index>")
            // The template writes both the ellipsoid height and the plain height and marks which
            // global settings apply. The waylines branch instead writes one execute height, an
            // explicit speed and a stop-at-point turn.
            if (forTemplate) {
                out.append("<wpml:ellipsoidHeight>").append(n(round2(route.ellipsoidH(point))))
                    .append("</wpml:ellipsoidHeight><wpml:height>").append(n(point.h)).append("</wpml:height>")
                    .append("<wpml:useGlobalHeight>0</wpml:useGlobalHeight>")
                    .append("<wpml:useGlobalSpeed>1</wpml:useGlobalSpeed>")
                    .append("<wpml:useGlobalHeadingParam>0</wpml:useGlobalHeadingParam>")
                    .append("<wpml:useGlobalTurnParam>1</wpml:useGlobalTurnParam>")
                    .append(headingParam(point))
            } else {
                // Uses the same rounded route.ellipsoidH value as the template's ellipsoidHeight,
                // so the two files agree on each point's height.
                out.append("<wpml:executeHeight>").append(n(round2(route.ellipsoidH(point)))).append("</wpml:executeHeight>")
                    .append("<wpml:waypointSpeed>").append(n(route.speed)).append("</wpml:waypointSpeed>")
                    .append(headingParam(point))
                    .append("<wpml:waypointTurnParam><wpml:waypointTurnMode>toPointAndStopWithDiscontinuityCurvature</wpml:waypointTurnMode><wpml:waypointTurnDampingDist>0</wpml:waypointTurnDampingDist></wpml:waypointTurnParam>")
            }
            out.append("<wpml:useStraightLine>1</wpml:useStraightLine>")

            // One reachPoint group per point carrying everything that fires here, in
            // priority order (gimbal, startRecord, hover, takePhoto, panoShot, stopRecord).
            // actionId increments per action; every group gets a fresh group id.
            val actions = StringBuilder()
            // Action ids restart at 0 for every point, while add increments the id after each use.
            var actionId = 0
            fun add(func: String, param: String) { actions.append(action(actionId++, func, param)) }

            // lastPitch is not cleared by points without a pitch: pitches -90, -90, null, -45
            // produce gimbalRotate at points 0 and 3 only.
            point.pitch?.let { pitch ->
                if (pitch != lastPitch) { add("gimbalRotate", gimbal(pitch, payloadPos)); lastPitch = pitch }
            }
            if (point.videoStart) {
                add("startRecord",
                    "<wpml:payloadPositionIndex>$payloadPos</wpml:payloadPositionIndex>" +
                        "<wpml:fileSuffix>Cockpit</wpml:fileSuffix>" +
                        "<wpml:useGlobalPayloadLensIndex>0</wpml:useGlobalPayloadLensIndex>")
            }
            point.hover?.let { add("hover", "<wpml:hoverTime>${n(it)}</wpml:hoverTime>") }
            if (point.photo) add("takePhoto", photoParam(payloadPos))
            if (point.pano) {
                add("panoShot",
                    "<wpml:payloadPositionIndex>$payloadPos</wpml:payloadPositionIndex>" +
                        "<wpml:useGlobalPayloadLensIndex>0</wpml:useGlobalPayloadLensIndex>" +
                        "<wpml:panoShotSubMode>panoShot_360</wpml:panoShotSubMode>")
            }
            if (point.videoStop) {
                add("stopRecord", "<wpml:payloadPositionIndex>$payloadPos</wpml:payloadPositionIndex>")
            }
            // A point with no actions emits no group and does not consume a group id, so the ids
            // stay consecutive.
            if (actions.isNotEmpty()) {
                out.append("<wpml:actionGroup><wpml:actionGroupId>").append(group)
                    .append("</wpml:actionGroupId><wpml:actionGroupStartIndex>").append(i)
                    .append("</wpml:actionGroupStartIndex><wpml:actionGroupEndIndex>").append(i)
                    .append("</wpml:actionGroupEndIndex><wpml:actionGroupMode>sequence</wpml:actionGroupMode>")
                    .append("<wpml:actionTrigger><wpml:actionTriggerType>reachPoint</wpml:actionTriggerType></wpml:actionTrigger>")
                    .append(actions).append("</wpml:actionGroup>")
                group++
            }
            // Opens a second group running from this point to the next one that repeats takePhoto.
            // It is skipped on the last point, because i + 1 would be past the end, and skipped
            // when the interval is zero or negative.
            point.photoEvery?.let { interval ->
                if (interval > 0 && i + 1 < route.points.size) {
                    out.append("<wpml:actionGroup><wpml:actionGroupId>").append(group)
                        .append("</wpml:actionGroupId><wpml:actionGroupStartIndex>").append(i)
                        .append("</wpml:actionGroupStartIndex><wpml:actionGroupEndIndex>").append(i + 1)
                        .append("</wpml:actionGroupEndIndex><wpml:actionGroupMode>sequence</wpml:actionGroupMode>")
                        .append("<wpml:actionTrigger>")
                    // A timed route converts the interval to seconds with WpmlRules.timedInterval
                    // for the aircraft's camera. Otherwise the interval is written directly as a
                    // distance trigger, for example 12.34 becomes "12.3".
                    if (route.timed) {
                        val seconds = WpmlRules.timedInterval(interval, route,
                            WpmlRules.camera(aircraft.payloadEnum))
                        out.append("<wpml:actionTriggerType>multipleTiming</wpml:actionTriggerType>").append("<wpml:actionTriggerParam>").append("%.1f".format(Locale.ROOT, seconds)).append("</wpml:actionTriggerParam>")
                    } else {
                        out.append("<wpml:actionTriggerType>multipleDistance</wpml:actionTriggerType>").append("<wpml:actionTriggerParam>").append("%.1f".format(Locale.ROOT, interval)).append("</wpml:actionTriggerParam>")
                    }
                    out.append("</wpml:actionTrigger>")
                        .append(action(0, "takePhoto", photoParam(payloadPos)))
                        .append("</wpml:actionGroup>")
                    // The photo group takes its own id, so a point can use two consecutive ids.
                    group++
                }
            }
            out.append("</Placemark>")
        }
        return out.toString()
    }

    /**
     * now is written as both the create time and the update time, and tests can pass a fixed value
     * for it. ASL routes declare EGM96 heights here, and all other routes are relative to the
     * start point.
     */
    fun templateKml(route: CockpitRoute, aircraft: WpmlAircraft, now: Long = System.currentTimeMillis()): String {
        return NS +
            "<wpml:author>${esc("Example Flight Planner")}</wpml:author>" +
                "<wpml:createTime>$now</wpml:createTime><wpml:updateTime>$now</wpml:updateTime>" +
                missionConfig(aircraft, route) +
                "<Folder><wpml:templateType>waypoint</wpml:templateType><wpml:templateId>0</wpml:templateId>" +
                "<wpml:waylineCoordinateSysParam><wpml:coordinateMode>WGS84</wpml:coordinateMode>" +
                "<wpml:heightMode>${if (route.asl()) "EGM96" else "relativeToStartPoint"}</wpml:heightMode></wpml:waylineCoordinateSysParam>" +
                "<wpml:autoFlightSpeed>${n(route.speed)}</wpml:autoFlightSpeed>" +
                "<wpml:globalHeight>${n(route.height)}</wpml:globalHeight>" +
                "<wpml:caliFlightEnable>0</wpml:caliFlightEnable>" +
                "<wpml:gimbalPitchMode>usePointSetting</wpml:gimbalPitchMode>" +
                "<wpml:globalWaypointHeadingParam><wpml:waypointHeadingMode>followWayline</wpml:waypointHeadingMode></wpml:globalWaypointHeadingParam>" +
                "<wpml:globalWaypointTurnMode>toPointAndStopWithDiscontinuityCurvature</wpml:globalWaypointTurnMode>" +
                "<wpml:globalUseStraightLine>1</wpml:globalUseStraightLine>" +
                placemarks(route, aircraft, true) +
                "</Folder></Document></kml>"
    }

    /**
     * Declares WGS84 for ASL routes, whereas the template declares EGM96. Duration is minutes
     * times 60, rounded, so 2.5 minutes gives 150.
     */
    fun waylinesWpml(route: CockpitRoute, aircraft: WpmlAircraft): String {
        val config = missionConfig(aircraft, route)
        val heightMode = if (route.asl()) "WGS84" else "relativeToStartPoint"
        return NS +
                config +
                "<Folder><wpml:templateId>0</wpml:templateId>" +
                "<wpml:executeHeightMode>$heightMode</wpml:executeHeightMode>" +
                "<wpml:waylineId>0</wpml:waylineId><wpml:distance>${"%.1f".format(Locale.ROOT, route.lengthM)}</wpml:distance>" +
                "<wpml:duration>${Math.round(route.minutes * 60)}</wpml:duration>" +
                "<wpml:autoFlightSpeed>${n(route.speed)}</wpml:autoFlightSpeed>" +
                placemarks(route, aircraft, false) +
                "</Folder></Document></kml>"
    }

    // ── KMZ (STORED zip) ─────────────────────────────────────────────────────

    fun kmz(route: CockpitRoute, aircraft: WpmlAircraft): ByteArray {
        // Fails with IllegalArgumentException before anything is rendered when an ASL route is not
        // aslWritable.
        require(!route.asl() || route.aslWritable()) { "An ASL route needs its geoid height (N) for every point" }
        // Adapt the route to the airframe before writing.
        val adapted = WpmlRules.forAircraft(route, aircraft).route
        // Both files are rendered from the adapted route rather than the route that was passed in.
        val files = listOf(
            "wpmz/template.kml" to templateKml(adapted, aircraft),
            "wpmz/waylines.wpml" to waylinesWpml(adapted, aircraft),
        )
        val sink = ByteArrayOutputStream()
        // use closes the zip stream, which writes the central directory, before sink is read;
        // reading the bytes inside the block would give a truncated archive.
        ZipOutputStream(sink).use { zip ->
            for ((name, text) in files) {
                val data = text.toByteArray(Charsets.UTF_8)
                // ZipOutputStream rejects a STORED entry that lacks its size or CRC, so both are
                // worked out from the full byte array before putNextEntry.
                val crc = CRC32().apply { update(data) }
                zip.putNextEntry(
                    ZipEntry(name).apply {
                        method = ZipEntry.STORED
                        size = data.size.toLong()
                        compressedSize = data.size.toLong()
                        this.crc = crc.value
                    }
                )
                zip.write(data)
                zip.closeEntry()
            }
        }
        // Returns the finished archive, holding wpmz/template.kml followed by wpmz/waylines.wpml.
        return sink.toByteArray()
    }
}
