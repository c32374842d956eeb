// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.waypoint3.model;

public enum WaypointMissionExecuteState {
    DISCONNECTED,
    IDLE,
    NOT_SUPPORTED,
    READY,
    UPLOADING,
    PREPARING,
    ENTER_WAYLINE,
    EXECUTING,
    INTERRUPTED,
    RECOVERING,
    FINISHED,
    RETURN_TO_START_POINT,
    UNKNOWN;
    public int value() { return ordinal(); }
}
