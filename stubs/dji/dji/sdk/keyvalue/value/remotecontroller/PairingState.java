// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.remotecontroller;

public enum PairingState {
    UNPAIRED,
    PAIRING,
    PAIRED,
    STOP_THEN_SWITCH,
    STOP_FW_TYPE_NOT_MATCHED,
    STOP_DEV_MISMATCH,
    STOP_SUB_RC_REJECT,
    STOP_TARGET_TYPE_MISMATCH,
    STOP_RELAY_NOT_SUPPORT_SUB_RC,
    UNKNOWN;
    public int value() { return ordinal(); }
}
