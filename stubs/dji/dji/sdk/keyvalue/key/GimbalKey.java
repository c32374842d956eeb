// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class GimbalKey {
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.Attitude> KeyGimbalAttitude = new DJIKeyInfo<>("Gimbal", "KeyGimbalAttitude");
    public static final DJIKeyInfo<java.lang.Double> KeyYawRelativeToAircraftHeading = new DJIKeyInfo<>("Gimbal", "KeyYawRelativeToAircraftHeading");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.gimbal.GimbalResetType, dji.sdk.keyvalue.value.common.EmptyMsg> KeyGimbalReset = new DJIActionKeyInfo<>("Gimbal", "KeyGimbalReset");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation, dji.sdk.keyvalue.value.common.EmptyMsg> KeyRotateByAngle = new DJIActionKeyInfo<>("Gimbal", "KeyRotateByAngle");
    public static final DJIKeyInfo<java.lang.Integer> KeyPitchSmoothingFactor = new DJIKeyInfo<>("Gimbal", "KeyPitchSmoothingFactor");
    public static final DJIKeyInfo<java.lang.Integer> KeyPitchMaxSpeed = new DJIKeyInfo<>("Gimbal", "KeyPitchMaxSpeed");
    public static final DJIKeyInfo<java.lang.Double> KeyFineTuneRollTotalDegree = new DJIKeyInfo<>("Gimbal", "KeyFineTuneRollTotalDegree");
    public static final DJIKeyInfo<java.lang.Double> KeyFineTunePitchTotalDegree = new DJIKeyInfo<>("Gimbal", "KeyFineTunePitchTotalDegree");
    public static final DJIKeyInfo<java.lang.Double> KeyFineTuneYawTotalDegree = new DJIKeyInfo<>("Gimbal", "KeyFineTuneYawTotalDegree");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyGimbalCalibrate = new DJIActionKeyInfo<>("Gimbal", "KeyGimbalCalibrate");
    public static final DJIActionKeyInfo<java.lang.Double, dji.sdk.keyvalue.value.common.EmptyMsg> KeyFineTuneRollInDegrees = new DJIActionKeyInfo<>("Gimbal", "KeyFineTuneRollInDegrees");
    public static final DJIActionKeyInfo<java.lang.Double, dji.sdk.keyvalue.value.common.EmptyMsg> KeyFineTunePitchInDegrees = new DJIActionKeyInfo<>("Gimbal", "KeyFineTunePitchInDegrees");
    public static final DJIActionKeyInfo<java.lang.Double, dji.sdk.keyvalue.value.common.EmptyMsg> KeyFineTuneYawInDegrees = new DJIActionKeyInfo<>("Gimbal", "KeyFineTuneYawInDegrees");
    public static final DJIKeyInfo<java.lang.String> KeyFirmwareVersion = new DJIKeyInfo<>("Gimbal", "KeyFirmwareVersion");
}
