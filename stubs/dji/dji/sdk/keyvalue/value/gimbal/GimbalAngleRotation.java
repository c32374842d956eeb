// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.gimbal;

public class GimbalAngleRotation {
    dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode mode;
    java.lang.Double pitch;
    java.lang.Double roll;
    java.lang.Double yaw;
    java.lang.Boolean pitchIgnored;
    java.lang.Boolean rollIgnored;
    java.lang.Boolean yawIgnored;
    java.lang.Double duration;
    java.lang.Boolean jointReferenceUsed;
    java.lang.Integer timeout;
    public GimbalAngleRotation() {}
    public GimbalAngleRotation(dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode mode, java.lang.Double pitch, java.lang.Double roll, java.lang.Double yaw, java.lang.Boolean pitchIgnored, java.lang.Boolean rollIgnored, java.lang.Boolean yawIgnored, java.lang.Double duration, java.lang.Boolean jointReferenceUsed, java.lang.Integer timeout) { this.mode = mode; this.pitch = pitch; this.roll = roll; this.yaw = yaw; this.pitchIgnored = pitchIgnored; this.rollIgnored = rollIgnored; this.yawIgnored = yawIgnored; this.duration = duration; this.jointReferenceUsed = jointReferenceUsed; this.timeout = timeout; }
    public dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode getMode() { return mode; }
    public void setMode(dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode v) { mode = v; }
    public java.lang.Double getPitch() { return pitch; }
    public void setPitch(java.lang.Double v) { pitch = v; }
    public java.lang.Double getRoll() { return roll; }
    public void setRoll(java.lang.Double v) { roll = v; }
    public java.lang.Double getYaw() { return yaw; }
    public void setYaw(java.lang.Double v) { yaw = v; }
    public java.lang.Boolean getPitchIgnored() { return pitchIgnored; }
    public void setPitchIgnored(java.lang.Boolean v) { pitchIgnored = v; }
    public java.lang.Boolean getRollIgnored() { return rollIgnored; }
    public void setRollIgnored(java.lang.Boolean v) { rollIgnored = v; }
    public java.lang.Boolean getYawIgnored() { return yawIgnored; }
    public void setYawIgnored(java.lang.Boolean v) { yawIgnored = v; }
    public java.lang.Double getDuration() { return duration; }
    public void setDuration(java.lang.Double v) { duration = v; }
    public java.lang.Boolean getJointReferenceUsed() { return jointReferenceUsed; }
    public void setJointReferenceUsed(java.lang.Boolean v) { jointReferenceUsed = v; }
    public java.lang.Integer getTimeout() { return timeout; }
    public void setTimeout(java.lang.Integer v) { timeout = v; }
}
