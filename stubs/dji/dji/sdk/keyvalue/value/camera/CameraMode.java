// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum CameraMode {
    PHOTO_NORMAL, VIDEO_NORMAL, PHOTO_AEB, PHOTO_BURST, PHOTO_INTERVAL, PHOTO_HYPER_LIGHT, PHOTO_PANORAMA, PHOTO_HIGH_RESOLUTION, PHOTO_SUPER_RESOLUTION, UNKNOWN
}
