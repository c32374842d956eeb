// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum ThermalScene {
    LINEAR, DEFAULT, SEA_SKY, OUTDOOR, INDOOR, MANUAL, PROFILE1, PROFILE2, PROFILE3, INSPECTION, UNKNOWN
}
