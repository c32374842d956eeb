// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

/** What the aircraft's AirSense receiver hears: the crewed aircraft near it. */
public class AirSenseSystemInformation {
    AirSenseWarningLevel warningLevel;
    java.util.List<AirSenseAirplaneState> airplaneStates;
    public AirSenseSystemInformation() {}
    public AirSenseSystemInformation(AirSenseWarningLevel warningLevel, java.util.List<AirSenseAirplaneState> airplaneStates) { this.warningLevel = warningLevel; this.airplaneStates = airplaneStates; }
    public AirSenseWarningLevel getWarningLevel() { return warningLevel; }
    public java.util.List<AirSenseAirplaneState> getAirplaneStates() { return airplaneStates; }
}
