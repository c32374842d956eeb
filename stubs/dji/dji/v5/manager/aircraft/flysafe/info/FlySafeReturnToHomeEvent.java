// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

public enum FlySafeReturnToHomeEvent {
    NEAR_NO_FLY_ZONE, CROSS_NO_FLY_ZONE, UNKNOWN;
}
