// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

public class SimulatorInitializationSettings {
    java.lang.Double latitude;
    java.lang.Double longitude;
    java.lang.Integer satelliteCount;
    public SimulatorInitializationSettings() {}
    public SimulatorInitializationSettings(java.lang.Double latitude, java.lang.Double longitude, java.lang.Integer satelliteCount) { this.latitude = latitude; this.longitude = longitude; this.satelliteCount = satelliteCount; }
    public java.lang.Double getLatitude() { return latitude; }
    public java.lang.Double getLongitude() { return longitude; }
    public java.lang.Integer getSatelliteCount() { return satelliteCount; }
}
