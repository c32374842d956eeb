// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class LocationCoordinate2D {
    java.lang.Double latitude;
    java.lang.Double longitude;
    public LocationCoordinate2D() {}
    public LocationCoordinate2D(java.lang.Double latitude, java.lang.Double longitude) { this.latitude = latitude; this.longitude = longitude; }
    public java.lang.Double getLatitude() { return latitude; }
    public void setLatitude(java.lang.Double v) { latitude = v; }
    public java.lang.Double getLongitude() { return longitude; }
    public void setLongitude(java.lang.Double v) { longitude = v; }
}
