// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class Attitude {
    java.lang.Double pitch;
    java.lang.Double roll;
    java.lang.Double yaw;
    public Attitude() {}
    public Attitude(java.lang.Double pitch, java.lang.Double roll, java.lang.Double yaw) { this.pitch = pitch; this.roll = roll; this.yaw = yaw; }
    public java.lang.Double getPitch() { return pitch; }
    public void setPitch(java.lang.Double v) { pitch = v; }
    public java.lang.Double getRoll() { return roll; }
    public void setRoll(java.lang.Double v) { roll = v; }
    public java.lang.Double getYaw() { return yaw; }
    public void setYaw(java.lang.Double v) { yaw = v; }
}
