// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.waypoint3.model;

public class BreakPointInfo {
    private Integer waylineID, waypointID; private Double segmentProgress;
    public BreakPointInfo(Integer wayline, Integer waypoint, Double progress) { waylineID = wayline; waypointID = waypoint; segmentProgress = progress; }
    public Integer getWaylineID() { return waylineID; }
    public Integer getWaypointID() { return waypointID; }
    public Double getSegmentProgress() { return segmentProgress; }
}
