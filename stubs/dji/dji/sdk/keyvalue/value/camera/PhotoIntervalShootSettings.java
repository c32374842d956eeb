// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public class PhotoIntervalShootSettings {
    java.lang.Integer count;
    java.lang.Double interval;
    public PhotoIntervalShootSettings() {}
    public PhotoIntervalShootSettings(java.lang.Integer count, java.lang.Double interval) { this.count = count; this.interval = interval; }
    public java.lang.Integer getCount() { return count; }
    public void setCount(java.lang.Integer count) { this.count = count; }
    public java.lang.Double getInterval() { return interval; }
    public void setInterval(java.lang.Double interval) { this.interval = interval; }
}
