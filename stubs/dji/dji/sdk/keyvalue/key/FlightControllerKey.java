// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class FlightControllerKey {
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.Attitude> KeyAircraftAttitude = new DJIKeyInfo<>("FlightController", "KeyAircraftAttitude");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.LocationCoordinate3D> KeyAircraftLocation3D = new DJIKeyInfo<>("FlightController", "KeyAircraftLocation3D");
    public static final DJIKeyInfo<java.lang.Double> KeyAircraftTotalFlightDistance = new DJIKeyInfo<>("FlightController", "KeyAircraftTotalFlightDistance");
    public static final DJIKeyInfo<java.lang.Double> KeyAircraftTotalFlightDuration = new DJIKeyInfo<>("FlightController", "KeyAircraftTotalFlightDuration");
    public static final DJIKeyInfo<java.lang.Integer> KeyAircraftTotalFlightTimes = new DJIKeyInfo<>("FlightController", "KeyAircraftTotalFlightTimes");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.Velocity3D> KeyAircraftVelocity = new DJIKeyInfo<>("FlightController", "KeyAircraftVelocity");
    public static final DJIKeyInfo<java.lang.Boolean> KeyAreMotorsOn = new DJIKeyInfo<>("FlightController", "KeyAreMotorsOn");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.flightcontroller.CompassCalibrationState> KeyCompassCalibrationStatus = new DJIKeyInfo<>("FlightController", "KeyCompassCalibrationStatus");
    public static final DJIKeyInfo<java.lang.Integer> KeyCompassCount = new DJIKeyInfo<>("FlightController", "KeyCompassCount");
    public static final DJIKeyInfo<java.lang.Boolean> KeyCompassHasError = new DJIKeyInfo<>("FlightController", "KeyCompassHasError");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.flightcontroller.CompassState>> KeyCompassState = new DJIKeyInfo<>("FlightController", "KeyCompassState");
    public static final DJIKeyInfo<java.lang.Boolean> KeyConnection = new DJIKeyInfo<>("FlightController", "KeyConnection");
    public static final DJIKeyInfo<java.lang.Boolean> KeyCoordinatedTurnEnabled = new DJIKeyInfo<>("FlightController", "KeyCoordinatedTurnEnabled");
    public static final DJIKeyInfo<java.lang.String> KeyFirmwareVersion = new DJIKeyInfo<>("FlightController", "KeyFirmwareVersion");
    public static final DJIKeyInfo<java.lang.String> KeyFlightModeString = new DJIKeyInfo<>("FlightController", "KeyFlightModeString");
    public static final DJIKeyInfo<java.lang.Integer> KeyGPSSatelliteCount = new DJIKeyInfo<>("FlightController", "KeyGPSSatelliteCount");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel> KeyGPSSignalLevel = new DJIKeyInfo<>("FlightController", "KeyGPSSignalLevel");
    public static final DJIKeyInfo<java.lang.Integer> KeyGoHomeHeight = new DJIKeyInfo<>("FlightController", "KeyGoHomeHeight");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.IntValueConfig> KeyGoHomeHeightRange = new DJIKeyInfo<>("FlightController", "KeyGoHomeHeightRange");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.flightcontroller.GoHomeState> KeyGoHomeStatus = new DJIKeyInfo<>("FlightController", "KeyGoHomeStatus");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.LocationCoordinate2D> KeyHomeLocation = new DJIKeyInfo<>("FlightController", "KeyHomeLocation");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.LocationCoordinate2D, dji.sdk.keyvalue.value.common.EmptyMsg> KeyHomeLocationUsingCurrentRemoteControllerLocation = new DJIActionKeyInfo<>("FlightController", "KeyHomeLocationUsingCurrentRemoteControllerLocation");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationInfo> KeyIMUCalibrationInfo = new DJIKeyInfo<>("FlightController", "KeyIMUCalibrationInfo");
    public static final DJIKeyInfo<java.lang.Integer> KeyIMUCount = new DJIKeyInfo<>("FlightController", "KeyIMUCount");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.flightcontroller.IMUState>> KeyIMUStatus = new DJIKeyInfo<>("FlightController", "KeyIMUStatus");
    public static final DJIKeyInfo<java.lang.Boolean> KeyIsFlying = new DJIKeyInfo<>("FlightController", "KeyIsFlying");
    public static final DJIKeyInfo<java.lang.Boolean> KeyIsHomeLocationSet = new DJIKeyInfo<>("FlightController", "KeyIsHomeLocationSet");
    public static final DJIKeyInfo<java.lang.Boolean> KeyIsIMUWarmingUp = new DJIKeyInfo<>("FlightController", "KeyIsIMUWarmingUp");
    public static final DJIKeyInfo<java.lang.Boolean> KeyIsSimulatorStarted = new DJIKeyInfo<>("FlightController", "KeyIsSimulatorStarted");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.flightcontroller.LookAtInfo, dji.sdk.keyvalue.value.common.EmptyMsg> KeyLookAt = new DJIActionKeyInfo<>("FlightController", "KeyLookAt");
    public static final DJIKeyInfo<java.lang.Boolean> KeyMultipleFlightModeEnabled = new DJIKeyInfo<>("FlightController", "KeyMultipleFlightModeEnabled");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyRebootDevice = new DJIActionKeyInfo<>("FlightController", "KeyRebootDevice");
    public static final DJIKeyInfo<java.lang.String> KeySerialNumber = new DJIKeyInfo<>("FlightController", "KeySerialNumber");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyStartGoHome = new DJIActionKeyInfo<>("FlightController", "KeyStartGoHome");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyStartIMUCalibration = new DJIActionKeyInfo<>("FlightController", "KeyStartIMUCalibration");
}
