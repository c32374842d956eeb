// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

/**
 * Holds one IMU's state: its index, gyroscope and accelerometer states and biases, calibration
 * progress and state, and compass sensor state and value. Every field is a boxed type that stays
 * null until the nine-argument constructor or its setter fills it, so unboxing a getter's result
 * before that throws NullPointerException.
 */
public class IMUState {
    java.lang.Integer index;
    dji.sdk.keyvalue.value.flightcontroller.IMUSensorState gyroscopeState;
    dji.sdk.keyvalue.value.flightcontroller.IMUSensorState accelerometerState;
    java.lang.Integer calibrationProgress;
    dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState calibrationState;
    dji.sdk.keyvalue.value.flightcontroller.CompassSensorState compassSensorState;
    java.lang.Integer compassSensorValue;
    java.lang.Double gyroscopeBias;
    java.lang.Double accelerometerBias;
    public IMUState() {}
    public IMUState(java.lang.Integer index, dji.sdk.keyvalue.value.flightcontroller.IMUSensorState gyroscopeState, dji.sdk.keyvalue.value.flightcontroller.IMUSensorState accelerometerState, java.lang.Integer calibrationProgress, dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState calibrationState, dji.sdk.keyvalue.value.flightcontroller.CompassSensorState compassSensorState, java.lang.Integer compassSensorValue, java.lang.Double gyroscopeBias, java.lang.Double accelerometerBias) { this.index = index; this.gyroscopeState = gyroscopeState; this.accelerometerState = accelerometerState; this.calibrationProgress = calibrationProgress; this.calibrationState = calibrationState; this.compassSensorState = compassSensorState; this.compassSensorValue = compassSensorValue; this.gyroscopeBias = gyroscopeBias; this.accelerometerBias = accelerometerBias; }
    public java.lang.Integer getIndex() { return index; }
    public void setIndex(java.lang.Integer v) { index = v; }
    public dji.sdk.keyvalue.value.flightcontroller.IMUSensorState getGyroscopeState() { return gyroscopeState; }
    public void setGyroscopeState(dji.sdk.keyvalue.value.flightcontroller.IMUSensorState v) { gyroscopeState = v; }
    public dji.sdk.keyvalue.value.flightcontroller.IMUSensorState getAccelerometerState() { return accelerometerState; }
    public void setAccelerometerState(dji.sdk.keyvalue.value.flightcontroller.IMUSensorState v) { accelerometerState = v; }
    public java.lang.Integer getCalibrationProgress() { return calibrationProgress; }
    public void setCalibrationProgress(java.lang.Integer v) { calibrationProgress = v; }
    public dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState getCalibrationState() { return calibrationState; }
    public void setCalibrationState(dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState v) { calibrationState = v; }
    public dji.sdk.keyvalue.value.flightcontroller.CompassSensorState getCompassSensorState() { return compassSensorState; }
    public void setCompassSensorState(dji.sdk.keyvalue.value.flightcontroller.CompassSensorState v) { compassSensorState = v; }
    public java.lang.Integer getCompassSensorValue() { return compassSensorValue; }
    public void setCompassSensorValue(java.lang.Integer v) { compassSensorValue = v; }
    public java.lang.Double getGyroscopeBias() { return gyroscopeBias; }
    public void setGyroscopeBias(java.lang.Double v) { gyroscopeBias = v; }
    public java.lang.Double getAccelerometerBias() { return accelerometerBias; }
    public void setAccelerometerBias(java.lang.Double v) { accelerometerBias = v; }
}
