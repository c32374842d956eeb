// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.rtkbasestation;

public enum RTKReferenceStationSource {
    NONE,
    QX_NETWORK_SERVICE,
    BASE_STATION,
    DPS,
    CUSTOM_NETWORK_SERVICE,
    NTRIP_NETWORK_SERVICE,
    DOCK_BASE,
    RELAY,
    RSV_RTK_SERVICE3,
    DRONE_RTK,
    UNKNOWN;
    public int value() { return ordinal(); }
}
