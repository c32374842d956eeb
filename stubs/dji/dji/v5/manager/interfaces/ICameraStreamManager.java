// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

public interface ICameraStreamManager {
    enum ScaleType { FIX_XY, CENTER_CROP, CENTER_INSIDE }
    void putCameraStreamSurface(dji.sdk.keyvalue.value.common.ComponentIndexType index, android.view.Surface surface, int width, int height, ScaleType scale);
    void removeCameraStreamSurface(android.view.Surface surface);
}
