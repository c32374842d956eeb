// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum CameraThermalPalette {
    WHITE_HOT,
    BLACK_HOT,
    RED_HOT,
    GREEN_HOT,
    FUSION,
    RAINBOW,
    IRONBOW1,
    IRONBOW2,
    ICE_FIRE,
    SEPIA,
    GLOWBOW,
    COLOR1,
    COLOR2,
    RAIN,
    HOT_SPOT,
    RAINBOW2,
    GRAY,
    METAL,
    COLD_SPOT,
    UNKNOWN;
    public int value() { return ordinal(); }
}
