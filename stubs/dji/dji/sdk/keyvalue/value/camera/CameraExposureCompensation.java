// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum CameraExposureCompensation {
    NEG_5P0EV, NEG_4P7EV, NEG_4P3EV, NEG_4P0EV, NEG_3P7EV, NEG_3P3EV, NEG_3P0EV, NEG_2P7EV, NEG_2P3EV, NEG_2P0EV, NEG_1P7EV, NEG_1P3EV, NEG_1P0EV, NEG_0P7EV, NEG_0P3EV, NEG_0EV, POS_0P3EV, POS_0P7EV, POS_1P0EV, POS_1P3EV, POS_1P7EV, POS_2P0EV, POS_2P3EV, POS_2P7EV, POS_3P0EV, POS_3P3EV, POS_3P7EV, POS_4P0EV, POS_4P3EV, POS_4P7EV, POS_5P0EV, FIXED, UNKNOWN
}
