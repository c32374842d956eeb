// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

/** One crewed aircraft AirSense hears: its code, threat level, distance in metres, place, height and heading. */
public class AirSenseAirplaneState {
    java.lang.String code;
    AirSenseWarningLevel warningLevel;
    java.lang.Integer distance;
    java.lang.Double latitude, longitude, altitude, heading;
    public AirSenseAirplaneState() {}
    public AirSenseAirplaneState(java.lang.String code, AirSenseWarningLevel warningLevel, java.lang.Integer distance, java.lang.Double latitude, java.lang.Double longitude, java.lang.Double altitude, java.lang.Double heading) {
        this.code = code; this.warningLevel = warningLevel; this.distance = distance; this.latitude = latitude; this.longitude = longitude; this.altitude = altitude; this.heading = heading;
    }
    public java.lang.String getCode() { return code; }
    public AirSenseWarningLevel getWarningLevel() { return warningLevel; }
    public java.lang.Integer getDistance() { return distance; }
    public java.lang.Double getLatitude() { return latitude; }
    public java.lang.Double getLongitude() { return longitude; }
    public java.lang.Double getAltitude() { return altitude; }
    public java.lang.Double getHeading() { return heading; }
}
