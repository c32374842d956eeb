// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

/**
 * Holds an IMU calibration snapshot: orientation state, overall state, progress, and the
 * orientations still to do and already done. Both lists are kept and returned by reference without
 * copying, so changing a passed list changes this object; unset fields stay null.
 */
public class IMUCalibrationInfo {
    dji.sdk.keyvalue.value.flightcontroller.IMUOrientationCalibrationState orientationCalibrationState;
    dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState calibrationState;
    java.lang.Integer calibrationProgress;
    java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> orientationsToCalibrate;
    java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> orientationsCalibrated;
    public IMUCalibrationInfo() {}
    public IMUCalibrationInfo(dji.sdk.keyvalue.value.flightcontroller.IMUOrientationCalibrationState orientationCalibrationState, dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState calibrationState, java.lang.Integer calibrationProgress, java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> orientationsToCalibrate, java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> orientationsCalibrated) { this.orientationCalibrationState = orientationCalibrationState; this.calibrationState = calibrationState; this.calibrationProgress = calibrationProgress; this.orientationsToCalibrate = orientationsToCalibrate; this.orientationsCalibrated = orientationsCalibrated; }
    public dji.sdk.keyvalue.value.flightcontroller.IMUOrientationCalibrationState getOrientationCalibrationState() { return orientationCalibrationState; }
    public void setOrientationCalibrationState(dji.sdk.keyvalue.value.flightcontroller.IMUOrientationCalibrationState v) { orientationCalibrationState = v; }
    public dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState getCalibrationState() { return calibrationState; }
    public void setCalibrationState(dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState v) { calibrationState = v; }
    public java.lang.Integer getCalibrationProgress() { return calibrationProgress; }
    public void setCalibrationProgress(java.lang.Integer v) { calibrationProgress = v; }
    public java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> getOrientationsToCalibrate() { return orientationsToCalibrate; }
    public void setOrientationsToCalibrate(java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> v) { orientationsToCalibrate = v; }
    public java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> getOrientationsCalibrated() { return orientationsCalibrated; }
    public void setOrientationsCalibrated(java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation> v) { orientationsCalibrated = v; }
}
