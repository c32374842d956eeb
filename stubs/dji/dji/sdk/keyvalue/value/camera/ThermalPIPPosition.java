// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum ThermalPIPPosition {
    CENTER, RIGHT_BOTTOM, RIGHT_CENTER, RIGHT_TOP, CENTER_BOTTOM, CENTER_TOP, LEFT_BOTTOM, LEFT_CENTER, LEFT_TOP, SIDE_BY_SIDE, LINK_UP, UNKNOWN
}
