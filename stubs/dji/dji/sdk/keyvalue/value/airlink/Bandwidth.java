// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.airlink;

public enum Bandwidth {
    BANDWIDTH_20MHZ,
    BANDWIDTH_10MHZ,
    BANDWIDTH_40MHZ,
    BANDWIDTH_5MHZ,
    BANDWIDTH_60MHZ,
    BANDWIDTH_80MHZ,
    UNKNOWN;
    public int value() { return ordinal(); }
}
