// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public class CameraWhiteBalanceInfo {
    CameraWhiteBalanceMode whiteBalanceMode;
    java.lang.Integer colorTemperature;
    public CameraWhiteBalanceInfo() {}
    public CameraWhiteBalanceInfo(CameraWhiteBalanceMode whiteBalanceMode, java.lang.Integer colorTemperature) { this.whiteBalanceMode = whiteBalanceMode; this.colorTemperature = colorTemperature; }
    public CameraWhiteBalanceMode getWhiteBalanceMode() { return whiteBalanceMode; }
    public void setWhiteBalanceMode(CameraWhiteBalanceMode v) { whiteBalanceMode = v; }
    public java.lang.Integer getColorTemperature() { return colorTemperature; }
    public void setColorTemperature(java.lang.Integer v) { colorTemperature = v; }
}
