// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.common;

public enum ComponentIndexType {
    LEFT_OR_MAIN,
    RIGHT,
    UP,
    INDEX_3,
    UP_TYPE_C,
    UP_TYPE_C_EXT_ONE,
    INDEX_6,
    FPV,
    INDEX_8,
    INDEX_9,
    INDEX_10,
    INDEX_11,
    INDEX_12,
    AGGREGATION,
    VISION_ASSIST,
    PORT_1,
    PORT_2,
    PORT_3,
    PORT_4,
    PORT_5,
    PORT_6,
    PORT_7,
    PORT_8,
    UNKNOWN;
    public int value() { return ordinal(); }
}
