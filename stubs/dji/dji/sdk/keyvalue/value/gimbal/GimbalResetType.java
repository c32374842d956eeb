// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.gimbal;

public enum GimbalResetType {
    RECENTER,
    SELFIE,
    PITCH_YAW,
    ONLY_PITCH,
    ONLY_ROLL,
    ONLY_YAW,
    TOGGLE_PITCH,
    YAW_FAN_RECENTER,
    YAW_FAN_SWITCH,
    PITCH_UP_OR_DOWN_WITH_YAW_CENTER,
    PITCH_UP_OR_DOWN,
    PITCH_ONLY_UP,
    UNKNOWN;
    public int value() { return ordinal(); }
}
