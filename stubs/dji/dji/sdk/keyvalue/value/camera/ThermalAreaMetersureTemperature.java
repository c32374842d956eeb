// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

import dji.sdk.keyvalue.value.common.DoublePoint2D;

/**
 * Read-only holder of an area's average, minimum and maximum temperatures and where the extremes
 * lie, set only through the constructor.
 */
public class ThermalAreaMetersureTemperature {
    java.lang.Double averageAreaTemperature, minAreaTemperature, maxAreaTemperature;
    DoublePoint2D minTemperaturePoint, maxTemperaturePoint;
    public ThermalAreaMetersureTemperature() {}
    public ThermalAreaMetersureTemperature(java.lang.Double average, java.lang.Double min, java.lang.Double max, DoublePoint2D minAt, DoublePoint2D maxAt) {
        averageAreaTemperature = average; minAreaTemperature = min; maxAreaTemperature = max; minTemperaturePoint = minAt; maxTemperaturePoint = maxAt;
    }
    public java.lang.Double getAverageAreaTemperature() { return averageAreaTemperature; }
    public java.lang.Double getMinAreaTemperature() { return minAreaTemperature; }
    public java.lang.Double getMaxAreaTemperature() { return maxAreaTemperature; }
    public DoublePoint2D getMinTemperaturePoint() { return minTemperaturePoint; }
    public DoublePoint2D getMaxTemperaturePoint() { return maxTemperaturePoint; }
}
