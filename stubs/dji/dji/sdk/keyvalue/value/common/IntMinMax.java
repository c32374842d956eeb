// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class IntMinMax {
    java.lang.Integer min;
    java.lang.Integer max;
    public IntMinMax() {}
    public IntMinMax(java.lang.Integer min, java.lang.Integer max) { this.min = min; this.max = max; }
    public java.lang.Integer getMin() { return min; }
    public void setMin(java.lang.Integer v) { min = v; }
    public java.lang.Integer getMax() { return max; }
    public void setMax(java.lang.Integer v) { max = v; }
}
