// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum CameraShootPhotoMode {
    NORMAL, HDR, BURST, AEB, INTERVAL, STATIONARY_TIME_LAPSE, MOTION_TIME_LAPSE, HYPER_TIME_LAPSE, PANO_APP, RAW_BURST, EHDR, HYPER_LIGHT, HYPER_LAPSE, VISION_PANO, VISION_BOKEH, UNKNOWN
}
