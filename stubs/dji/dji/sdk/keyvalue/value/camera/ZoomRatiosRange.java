// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public class ZoomRatiosRange {
    boolean continuous;
    int[] gears = new int[0];
    public ZoomRatiosRange() {}
    /** The stand-in's own constructor (tests give the lens's gears). */
    public ZoomRatiosRange(boolean continuous, int[] gears) { this.continuous = continuous; this.gears = gears; }
    public boolean isContinuous() { return continuous; }
    public int[] getGears() { return gears; }
}
