// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class CameraKey {
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraType> KeyCameraType = new DJIKeyInfo<>("Camera", "KeyCameraType");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType> KeyCameraVideoStreamSource = new DJIKeyInfo<>("Camera", "KeyCameraVideoStreamSource");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType>> KeyCameraVideoStreamSourceRange = new DJIKeyInfo<>("Camera", "KeyCameraVideoStreamSourceRange");
    public static final DJIKeyInfo<java.lang.Boolean> KeyConnection = new DJIKeyInfo<>("Camera", "KeyConnection");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.camera.CameraStorageLocation, dji.sdk.keyvalue.value.common.EmptyMsg> KeyFormatStorage = new DJIActionKeyInfo<>("Camera", "KeyFormatStorage");
    public static final DJIKeyInfo<java.lang.Boolean> KeyIsRecording = new DJIKeyInfo<>("Camera", "KeyIsRecording");
    public static final DJIKeyInfo<java.lang.Boolean> KeyIsShootingPhoto = new DJIKeyInfo<>("Camera", "KeyIsShootingPhoto");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo> KeyNewlyGeneratedMediaFile = new DJIKeyInfo<>("Camera", "KeyNewlyGeneratedMediaFile");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.ThermalGainMode> KeyThermalGainMode = new DJIKeyInfo<>("Camera", "KeyThermalGainMode");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraThermalPalette> KeyThermalPalette = new DJIKeyInfo<>("Camera", "KeyThermalPalette");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyThermalTriggerFFC = new DJIActionKeyInfo<>("Camera", "KeyThermalTriggerFFC");
    public static final DJIKeyInfo<java.lang.Boolean> KeyCameraSDCardInserted = new DJIKeyInfo<>("Camera", "KeyCameraSDCardInserted");
    public static final DJIKeyInfo<java.lang.Integer> KeySDCardRemainSpace = new DJIKeyInfo<>("Camera", "KeySDCardRemainSpace");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraMode> KeyCameraMode = new DJIKeyInfo<>("Camera", "KeyCameraMode");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraMode>> KeyCameraModeRange = new DJIKeyInfo<>("Camera", "KeyCameraModeRange");
    public static final DJIKeyInfo<java.lang.Double> KeyCameraZoomRatios = new DJIKeyInfo<>("Camera", "KeyCameraZoomRatios");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.ZoomRatiosRange> KeyCameraZoomRatiosRange = new DJIKeyInfo<>("Camera", "KeyCameraZoomRatiosRange");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraFocusMode> KeyCameraFocusMode = new DJIKeyInfo<>("Camera", "KeyCameraFocusMode");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraFocusModeMsg>> KeyCameraFocusModeRange = new DJIKeyInfo<>("Camera", "KeyCameraFocusModeRange");
    public static final DJIKeyInfo<java.lang.Integer> KeyCameraFocusRingValue = new DJIKeyInfo<>("Camera", "KeyCameraFocusRingValue");
    public static final DJIKeyInfo<java.lang.Integer> KeyCameraFocusRingMinValue = new DJIKeyInfo<>("Camera", "KeyCameraFocusRingMinValue");
    public static final DJIKeyInfo<java.lang.Integer> KeyCameraFocusRingMaxValue = new DJIKeyInfo<>("Camera", "KeyCameraFocusRingMaxValue");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.DoublePoint2D> KeyCameraFocusTarget = new DJIKeyInfo<>("Camera", "KeyCameraFocusTarget");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraExposureMode> KeyExposureMode = new DJIKeyInfo<>("Camera", "KeyExposureMode");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraExposureMode>> KeyExposureModeRange = new DJIKeyInfo<>("Camera", "KeyExposureModeRange");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraISO> KeyISO = new DJIKeyInfo<>("Camera", "KeyISO");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraISO>> KeyISORange = new DJIKeyInfo<>("Camera", "KeyISORange");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraShutterSpeed> KeyShutterSpeed = new DJIKeyInfo<>("Camera", "KeyShutterSpeed");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraShutterSpeed>> KeyShutterSpeedRange = new DJIKeyInfo<>("Camera", "KeyShutterSpeedRange");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraExposureCompensation> KeyExposureCompensation = new DJIKeyInfo<>("Camera", "KeyExposureCompensation");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraExposureCompensation>> KeyExposureCompensationRange = new DJIKeyInfo<>("Camera", "KeyExposureCompensationRange");
    public static final DJIKeyInfo<java.lang.Boolean> KeyAELockEnabled = new DJIKeyInfo<>("Camera", "KeyAELockEnabled");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.camera.CameraShootPhotoMode> KeyShootPhotoMode = new DJIKeyInfo<>("Camera", "KeyShootPhotoMode");
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.camera.CameraShootPhotoMode>> KeyShootPhotoModeRange = new DJIKeyInfo<>("Camera", "KeyShootPhotoModeRange");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.DoublePoint2D> KeyThermalSpotMetersurePoint = new DJIKeyInfo<>("Camera", "KeyThermalSpotMetersurePoint");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.DoubleRect> KeyThermalRegionMetersureArea = new DJIKeyInfo<>("Camera", "KeyThermalRegionMetersureArea");
    public static final DJIKeyInfo<java.lang.Double> KeyThermalSpotMetersureTemperature = new DJIKeyInfo<>("Camera", "KeyThermalSpotMetersureTemperature");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyStartShootPhoto = new DJIActionKeyInfo<>("Camera", "KeyStartShootPhoto");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyStopShootPhoto = new DJIActionKeyInfo<>("Camera", "KeyStopShootPhoto");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyStartRecord = new DJIActionKeyInfo<>("Camera", "KeyStartRecord");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyStopRecord = new DJIActionKeyInfo<>("Camera", "KeyStopRecord");
}
