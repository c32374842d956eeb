// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class DoublePoint2D {
    java.lang.Double x;
    java.lang.Double y;
    public DoublePoint2D() {}
    public DoublePoint2D(java.lang.Double x, java.lang.Double y) { this.x = x; this.y = y; }
    public java.lang.Double getX() { return x; }
    public java.lang.Double getY() { return y; }
}
