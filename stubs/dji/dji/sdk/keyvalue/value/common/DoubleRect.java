// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class DoubleRect {
    java.lang.Double x, y, width, height;
    public DoubleRect() {}
    public DoubleRect(java.lang.Double x, java.lang.Double y, java.lang.Double width, java.lang.Double height) { this.x = x; this.y = y; this.width = width; this.height = height; }
    public java.lang.Double getX() { return x; }
    public java.lang.Double getY() { return y; }
    public java.lang.Double getWidth() { return width; }
    public java.lang.Double getHeight() { return height; }
}
