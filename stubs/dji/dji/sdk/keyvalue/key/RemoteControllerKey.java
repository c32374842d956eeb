// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class RemoteControllerKey {
    public static final DJIKeyInfo<java.lang.String> KeyFirmwareVersion = new DJIKeyInfo<>("RemoteController", "KeyFirmwareVersion");
    public static final DJIKeyInfo<java.lang.Boolean> KeyConnection = new DJIKeyInfo<>("RemoteController", "KeyConnection");
    public static final DJIKeyInfo<java.lang.Integer> KeyLeftDial = new DJIKeyInfo<>("RemoteController", "KeyLeftDial");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.MultiControlChannel> KeyMultiControlChannel = new DJIKeyInfo<>("RemoteController", "KeyMultiControlChannel");
    public static final DJIKeyInfo<java.lang.Boolean> KeyMultiControlIsSupported = new DJIKeyInfo<>("RemoteController", "KeyMultiControlIsSupported");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.MultiControlChannel, dji.sdk.keyvalue.value.common.EmptyMsg> KeyMultiControlRequestPairing = new DJIActionKeyInfo<>("RemoteController", "KeyMultiControlRequestPairing");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.remotecontroller.PairingState> KeyPairingStatus = new DJIKeyInfo<>("RemoteController", "KeyPairingStatus");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType> KeyRemoteControllerType = new DJIKeyInfo<>("RemoteController", "KeyRemoteControllerType");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.remotecontroller.RcGPSInfo> KeyRcGPSInfo = new DJIKeyInfo<>("RemoteController", "KeyRcGPSInfo");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState, dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState> KeyRcCalibrateChannels = new DJIActionKeyInfo<>("RemoteController", "KeyRcCalibrateChannels");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyRequestPairing = new DJIActionKeyInfo<>("RemoteController", "KeyRequestPairing");
    public static final DJIKeyInfo<java.lang.Integer> KeyRightDial = new DJIKeyInfo<>("RemoteController", "KeyRightDial");
    public static final DJIKeyInfo<java.lang.String> KeySerialNumber = new DJIKeyInfo<>("RemoteController", "KeySerialNumber");
    public static final DJIKeyInfo<java.lang.Integer> KeyStickLeftHorizontal = new DJIKeyInfo<>("RemoteController", "KeyStickLeftHorizontal");
    public static final DJIKeyInfo<java.lang.Integer> KeyStickLeftVertical = new DJIKeyInfo<>("RemoteController", "KeyStickLeftVertical");
    public static final DJIKeyInfo<java.lang.Integer> KeyStickRightHorizontal = new DJIKeyInfo<>("RemoteController", "KeyStickRightHorizontal");
    public static final DJIKeyInfo<java.lang.Integer> KeyStickRightVertical = new DJIKeyInfo<>("RemoteController", "KeyStickRightVertical");
    public static final DJIActionKeyInfo<dji.sdk.keyvalue.value.common.EmptyMsg, dji.sdk.keyvalue.value.common.EmptyMsg> KeyStopPairing = new DJIActionKeyInfo<>("RemoteController", "KeyStopPairing");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.remotecontroller.ControlMode> KeyControlMode = new DJIKeyInfo<>("RemoteController", "KeyControlMode");
    public static final DJIKeyInfo<java.lang.Boolean> KeyPauseButtonDown = new DJIKeyInfo<>("RemoteController", "KeyPauseButtonDown");
    public static final DJIKeyInfo<java.lang.Boolean> KeyGoHomeButtonDown = new DJIKeyInfo<>("RemoteController", "KeyGoHomeButtonDown");
    public static final DJIKeyInfo<java.lang.Boolean> KeyShutterButtonDown = new DJIKeyInfo<>("RemoteController", "KeyShutterButtonDown");
    public static final DJIKeyInfo<java.lang.Boolean> KeyRecordButtonDown = new DJIKeyInfo<>("RemoteController", "KeyRecordButtonDown");
    public static final DJIKeyInfo<java.lang.Boolean> KeyCustomButton1Down = new DJIKeyInfo<>("RemoteController", "KeyCustomButton1Down");
    public static final DJIKeyInfo<java.lang.Boolean> KeyCustomButton2Down = new DJIKeyInfo<>("RemoteController", "KeyCustomButton2Down");
    public static final DJIKeyInfo<java.lang.Boolean> KeyCustomButton3Down = new DJIKeyInfo<>("RemoteController", "KeyCustomButton3Down");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.remotecontroller.FiveDimensionPressedStatus> KeyFiveDimensionPressedStatus = new DJIKeyInfo<>("RemoteController", "KeyFiveDimensionPressedStatus");
}
