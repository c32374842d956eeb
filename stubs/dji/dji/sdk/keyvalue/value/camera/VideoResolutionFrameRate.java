// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public class VideoResolutionFrameRate {
    VideoResolution resolution;
    VideoFrameRate frameRate;
    public VideoResolutionFrameRate() {}
    public VideoResolutionFrameRate(VideoResolution resolution, VideoFrameRate frameRate) { this.resolution = resolution; this.frameRate = frameRate; }
    public VideoResolution getResolution() { return resolution; }
    public void setResolution(VideoResolution v) { resolution = v; }
    public VideoFrameRate getFrameRate() { return frameRate; }
    public void setFrameRate(VideoFrameRate v) { frameRate = v; }
}
