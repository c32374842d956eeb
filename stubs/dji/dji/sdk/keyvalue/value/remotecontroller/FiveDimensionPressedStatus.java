// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.remotecontroller;

public class FiveDimensionPressedStatus {
    java.lang.Boolean upwards, downwards, leftwards, rightwards, middlePressed;
    public FiveDimensionPressedStatus() {}
    public FiveDimensionPressedStatus(java.lang.Boolean upwards, java.lang.Boolean downwards, java.lang.Boolean leftwards, java.lang.Boolean rightwards, java.lang.Boolean middlePressed) {
        this.upwards = upwards; this.downwards = downwards; this.leftwards = leftwards; this.rightwards = rightwards; this.middlePressed = middlePressed;
    }
    public java.lang.Boolean getUpwards() { return upwards; }
    public java.lang.Boolean getDownwards() { return downwards; }
    public java.lang.Boolean getLeftwards() { return leftwards; }
    public java.lang.Boolean getRightwards() { return rightwards; }
    public java.lang.Boolean getMiddlePressed() { return middlePressed; }
}
