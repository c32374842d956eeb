// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.waypoint3.model;

public class WaylineExecutingInfo {
    private String missionFileName; private int waylineID, currentWaypointIndex;
    public WaylineExecutingInfo(String name, int wayline, int waypoint) { missionFileName = name; waylineID = wayline; currentWaypointIndex = waypoint; }
    public String getMissionFileName() { return missionFileName; }
    public void setMissionFileName(String v) { missionFileName = v; }
    public int getWaylineID() { return waylineID; }
    public void setWaylineID(int v) { waylineID = v; }
    public int getCurrentWaypointIndex() { return currentWaypointIndex; }
    public void setCurrentWaypointIndex(int v) { currentWaypointIndex = v; }
}
