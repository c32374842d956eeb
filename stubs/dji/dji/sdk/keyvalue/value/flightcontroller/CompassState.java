// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

/**
 * Holds one compass's index, sensor state and sensor value; every field stays null until the
 * constructor or a setter fills it.
 */
public class CompassState {
    java.lang.Integer index;
    dji.sdk.keyvalue.value.flightcontroller.CompassSensorState compassSensorState;
    java.lang.Integer compassSensorValue;
    public CompassState() {}
    public CompassState(java.lang.Integer index, dji.sdk.keyvalue.value.flightcontroller.CompassSensorState compassSensorState, java.lang.Integer compassSensorValue) { this.index = index; this.compassSensorState = compassSensorState; this.compassSensorValue = compassSensorValue; }
    public java.lang.Integer getIndex() { return index; }
    public void setIndex(java.lang.Integer v) { index = v; }
    public dji.sdk.keyvalue.value.flightcontroller.CompassSensorState getCompassSensorState() { return compassSensorState; }
    public void setCompassSensorState(dji.sdk.keyvalue.value.flightcontroller.CompassSensorState v) { compassSensorState = v; }
    public java.lang.Integer getCompassSensorValue() { return compassSensorValue; }
    public void setCompassSensorValue(java.lang.Integer v) { compassSensorValue = v; }
}
