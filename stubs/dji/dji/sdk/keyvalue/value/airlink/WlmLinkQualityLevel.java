// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.airlink;

public enum WlmLinkQualityLevel {
    NO_SIGNAL,
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4,
    LEVEL_5,
    UNKNOWN;
    public int value() { return ordinal(); }
}
