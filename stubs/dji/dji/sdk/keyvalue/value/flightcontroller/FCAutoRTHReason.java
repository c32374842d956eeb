// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

public enum FCAutoRTHReason {
    NONE,
    WARNING_POWER_GOHOME,
    WARNING_POWER_LANDING,
    SMART_POWER_GOHOME,
    SMART_POWER_LANDING,
    LOW_VOLTAGE_GOHOME,
    LOW_VOLTAGE_LANDING,
    SERIOUS_LOW_VOLTAGE_LANDING,
    RC_ONEKEY_GOHOME,
    APP_AUTO_LANDING,
    NO_FLY_ZONE_LANDING,
    BATTERY_FORCE_LANDING,
    UNKNOWN;
    public int value() { return ordinal(); }
}
