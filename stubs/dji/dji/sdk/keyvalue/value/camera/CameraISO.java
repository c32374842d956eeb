// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum CameraISO {
    ISO_AUTO, ISO_AUTO_HIGH_SENSE, ISO_50, ISO_100, ISO_200, ISO_400, ISO_800, ISO_1600, ISO_3200, ISO_6400, ISO_12800, ISO_25600, ISO_51200, ISO_102400, ISO_19200, ISO_32000, ISO_9600, ISO_16000, ISO_204800, ISO_409600, ISO_819200, ISO_FIXED, UNKNOWN
}
