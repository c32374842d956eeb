// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

import dji.sdk.keyvalue.value.common.LocationCoordinate3D;

public class LookAtInfo {
    private LookAtMode mode; private LocationCoordinate3D location;
    public LookAtInfo() {}
    public LookAtMode getMode() { return mode; }
    public void setMode(LookAtMode m) { mode = m; }
    public LocationCoordinate3D getLocation() { return location; }
    public void setLocation(LocationCoordinate3D l) { location = l; }
}
