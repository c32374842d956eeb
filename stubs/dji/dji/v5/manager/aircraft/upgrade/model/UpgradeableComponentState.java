// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.upgrade.model;

public enum UpgradeableComponentState {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    UPGRADE_AVAILABLE,
    UNKNOWN
}
