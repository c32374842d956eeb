// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import java.util.List;

public class MultiPolygonFlyZoneInformation {
    private final MultiPolygonFlyZoneShape shape; private final List<LocationCoordinate2D> points; private final LocationCoordinate2D centre; private final double radius;
    public MultiPolygonFlyZoneInformation(MultiPolygonFlyZoneShape shape, List<LocationCoordinate2D> points, LocationCoordinate2D centre, double radius) {
        this.shape = shape; this.points = points; this.centre = centre; this.radius = radius;
    }
    public MultiPolygonFlyZoneShape getShape() { return shape; }
    public List<LocationCoordinate2D> getPolygonPoints() { return points; }
    public LocationCoordinate2D getCylinderCenter() { return centre; }
    public double getCylinderRadius() { return radius; }
}
