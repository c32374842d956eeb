// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum PhotoRatio {
    RATIO_4COLON3, RATIO_16COLON9, RATIO_3COLON2, RATIO_SQUARE, RATIO_18COLON9, RATIO_5COLON4, UNKNOWN
}
