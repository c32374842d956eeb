// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class LocationCoordinate3D {
    java.lang.Double latitude;
    java.lang.Double longitude;
    java.lang.Double altitude;
    public LocationCoordinate3D() {}
    public LocationCoordinate3D(java.lang.Double latitude, java.lang.Double longitude, java.lang.Double altitude) { this.latitude = latitude; this.longitude = longitude; this.altitude = altitude; }
    public java.lang.Double getLatitude() { return latitude; }
    public void setLatitude(java.lang.Double v) { latitude = v; }
    public java.lang.Double getLongitude() { return longitude; }
    public void setLongitude(java.lang.Double v) { longitude = v; }
    public java.lang.Double getAltitude() { return altitude; }
    public void setAltitude(java.lang.Double v) { altitude = v; }
}
