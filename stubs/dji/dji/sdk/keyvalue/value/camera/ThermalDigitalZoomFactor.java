// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum ThermalDigitalZoomFactor {
    FACTOR_X1, FACTOR_X2, FACTOR_X4, FACTOR_X8, FACTOR_X16, FACTOR_X32, FACTOR_X64, UNKNOWN;
}
