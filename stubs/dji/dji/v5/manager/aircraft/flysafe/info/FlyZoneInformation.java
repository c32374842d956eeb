// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import java.util.List;

public final class FlyZoneInformation {
    private final FlyZoneShape shape; private final FlyZoneCategory category; private final LocationCoordinate2D centre;
    private final double radius; private final List<MultiPolygonFlyZoneInformation> parts;
    private String name = "";
    /** A named zone. */
    public FlyZoneInformation(String name, FlyZoneShape shape, FlyZoneCategory category, LocationCoordinate2D centre, double radius, List<MultiPolygonFlyZoneInformation> parts) {
        this(shape, category, centre, radius, parts); this.name = name;
    }
    public FlyZoneInformation(FlyZoneShape shape, FlyZoneCategory category, LocationCoordinate2D centre, double radius, List<MultiPolygonFlyZoneInformation> parts) {
        this.shape = shape; this.category = category; this.centre = centre; this.radius = radius; this.parts = parts;
    }
    public String getName() { return name; }
    public FlyZoneShape getShape() { return shape; }
    public FlyZoneCategory getCategory() { return category; }
    public LocationCoordinate2D getCircleCenter() { return centre; }
    public double getCircleRadius() { return radius; }
    public List<MultiPolygonFlyZoneInformation> getMultiPolygonFlyZoneInformation() { return parts; }
}
