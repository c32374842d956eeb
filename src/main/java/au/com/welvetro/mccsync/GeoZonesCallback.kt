/*
 * Converts the SDK fly-zone list into GeoZone values and passes them to done, or passes null plus
 * an error message on failure. Each zone becomes its category name, circles as (latitude,
 * longitude, radius) triples and polygons as lists of (latitude, longitude) pairs.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.flysafe.info.FlyZoneInformation
import dji.v5.manager.aircraft.flysafe.info.FlyZoneShape
import dji.v5.manager.aircraft.flysafe.info.MultiPolygonFlyZoneShape

class GeoZonesCallback(
    private val done: (List<GeoZone>?, String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<List<FlyZoneInformation>> {

    override fun onSuccess(list: List<FlyZoneInformation>?) {
        // A null list is treated as empty, so on success done gets an empty list, never null.
        done((list ?: emptyList()).map { z ->
            val circles = mutableListOf<Triple<Double, Double, Double>>()
            val polygons = mutableListOf<List<Pair<Double, Double>>>()
            if (z.shape == FlyZoneShape.CIRCLE) {
                // A circle zone with no center is kept but has no circles.
                z.circleCenter?.let { circles.add(Triple(it.latitude, it.longitude, z.circleRadius)) }
            } else {
                // Other zones are built from their sub-shapes: cylinders join circles, polygons
                // join polygons, and any other shape is dropped.
                for (sub in (z.multiPolygonFlyZoneInformation ?: emptyList())) {
                    when (sub.shape) {
                        MultiPolygonFlyZoneShape.CYLINDER ->
                            sub.cylinderCenter?.let {
                                circles.add(Triple(it.latitude, it.longitude, sub.cylinderRadius))
                            }
                        MultiPolygonFlyZoneShape.POLYGON ->
                            polygons.add((sub.polygonPoints ?: emptyList()).map { it.latitude to it.longitude })
                        else -> {}
                    }
                }
            }
            GeoZone(z.category?.name, circles, polygons)
        }, null)
    }

    override fun onFailure(error: IDJIError) {
        done(null, aircraft.err(error))
    }
}
