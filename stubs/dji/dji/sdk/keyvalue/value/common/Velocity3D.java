// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class Velocity3D {
    java.lang.Double x;
    java.lang.Double y;
    java.lang.Double z;
    public Velocity3D() {}
    public Velocity3D(java.lang.Double x, java.lang.Double y, java.lang.Double z) { this.x = x; this.y = y; this.z = z; }
    public java.lang.Double getX() { return x; }
    public void setX(java.lang.Double v) { x = v; }
    public java.lang.Double getY() { return y; }
    public void setY(java.lang.Double v) { y = v; }
    public java.lang.Double getZ() { return z; }
    public void setZ(java.lang.Double v) { z = v; }
}
