// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.remotecontroller;

import dji.sdk.keyvalue.value.common.LocationCoordinate2D;

/** The controller's own GPS fix. */
public class RcGPSInfo {
    LocationCoordinate2D location;
    java.lang.Boolean isValid;
    public RcGPSInfo() {}
    public RcGPSInfo(LocationCoordinate2D location, java.lang.Boolean isValid) { this.location = location; this.isValid = isValid; }
    public LocationCoordinate2D getLocation() { return location; }
    public java.lang.Boolean getIsValid() { return isValid; }
}
