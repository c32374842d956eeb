/*
 * Holds one zone's optional category with its circle and polygon shapes.
 */
package au.com.welvetro.mccsync

data class GeoZone(
    val category: String?,
    val circles: List<Triple<Double, Double, Double>>,
    val polygons: List<List<Pair<Double, Double>>>,
)
