// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public class DoubleValueConfig {
    java.lang.Double min;
    java.lang.Double max;
    java.lang.Double defaultValue;
    public DoubleValueConfig() {}
    public DoubleValueConfig(java.lang.Double min, java.lang.Double max, java.lang.Double defaultValue) { this.min = min; this.max = max; this.defaultValue = defaultValue; }
    public java.lang.Double getMin() { return min; }
    public void setMin(java.lang.Double v) { min = v; }
    public java.lang.Double getMax() { return max; }
    public void setMax(java.lang.Double v) { max = v; }
    public java.lang.Double getDefaultValue() { return defaultValue; }
    public void setDefaultValue(java.lang.Double v) { defaultValue = v; }
}
