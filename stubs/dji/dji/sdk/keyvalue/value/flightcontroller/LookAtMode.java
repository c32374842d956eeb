// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

public enum LookAtMode {
    LOOK_AT_GIMBAL_FREE,
    LOOK_AT_GIMBAL_FOLLOWING,
    LOOK_AT_ZOOM_CIRCLE,
    UNKNOWN;
    public int value() { return ordinal(); }
}
