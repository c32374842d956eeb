// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

public enum FlySafeSeriousWarningEvent {
    IN_NO_FLY_ZONE, IN_LIMIT_HEIGHT_AREA, IN_AUTHORIZATION_ZONE_WITHOUT_UNLOCKING,
    IN_UNLOCKED_AUTHORIZATION_ZONE, HAVE_THREE_MIN_WILL_APPLY_TFRS, UNKNOWN;
}
