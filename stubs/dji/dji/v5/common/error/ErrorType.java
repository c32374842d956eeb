// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.common.error;

public enum ErrorType {
    COMMON,
    SDK,
    NETWORK,
    LDM,
    CORE,
    VIDEO,
    MEGAPHONE,
    WAYPOINT,
    LIVESTREAM,
    RTK,
    USER_LOGIN,
    PERCEPTION,
    UAS,
    LTE,
    PAYLOAD,
    MOP,
    FLY_SAFE,
    UPGRADE,
    REAL_NAME,
    INTELLIGENT,
    UNKNOWN
}
