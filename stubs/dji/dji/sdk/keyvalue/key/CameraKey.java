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
}
