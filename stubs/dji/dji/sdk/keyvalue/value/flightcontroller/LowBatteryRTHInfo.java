// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

/** The flight controller's battery reckoning: the charge needed to go home and to land, and the flight time left in seconds. */
public class LowBatteryRTHInfo {
    java.lang.Integer batteryPercentNeededToGoHome;
    java.lang.Integer batteryPercentNeededToLand;
    java.lang.Integer remainingFlightTime;
    public LowBatteryRTHInfo() {}
    public LowBatteryRTHInfo(java.lang.Integer goHome, java.lang.Integer land, java.lang.Integer remainingFlightTime) { batteryPercentNeededToGoHome = goHome; batteryPercentNeededToLand = land; this.remainingFlightTime = remainingFlightTime; }
    public java.lang.Integer getBatteryPercentNeededToGoHome() { return batteryPercentNeededToGoHome; }
    public java.lang.Integer getBatteryPercentNeededToLand() { return batteryPercentNeededToLand; }
    public java.lang.Integer getRemainingFlightTime() { return remainingFlightTime; }
}
