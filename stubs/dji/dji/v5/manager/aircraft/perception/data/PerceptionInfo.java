// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.perception.data;

public class PerceptionInfo {
    ObstacleAvoidanceType type = ObstacleAvoidanceType.BRAKE;
    boolean overall = true, up = true, down = true, horizontal = true, vision = true, precision = false;
    public PerceptionInfo() {}
    /** The stand-in's own constructor: the avoidance type, every sensor working. */
    public PerceptionInfo(ObstacleAvoidanceType type) { this.type = type; overall = type != ObstacleAvoidanceType.CLOSE; }
    /** The stand-in's own constructor: the avoidance type, vision positioning and precision landing. */
    public PerceptionInfo(ObstacleAvoidanceType type, boolean vision, boolean precision) { this(type); this.vision = vision; this.precision = precision; }
    public boolean isVisionPositioningEnabled() { return vision; }
    public boolean isPrecisionLandingEnabled() { return precision; }
    public ObstacleAvoidanceType getObstacleAvoidanceType() { return type; }
    public boolean isOverallObstacleAvoidanceEnabled() { return overall; }
    public boolean isUpwardObstacleAvoidanceEnabled() { return up; }
    public boolean isDownwardObstacleAvoidanceEnabled() { return down; }
    public boolean isHorizontalObstacleAvoidanceEnabled() { return horizontal; }
    public Boolean getUpwardObstacleAvoidanceWorking() { return true; }
    public Boolean getLeftSideObstacleAvoidanceWorking() { return true; }
    public Boolean getRightSideObstacleAvoidanceWorking() { return true; }
    public Boolean getBackwardObstacleAvoidanceWorking() { return true; }
    public Boolean getForwardObstacleAvoidanceWorking() { return true; }
    public Boolean getDownwardObstacleAvoidanceWorking() { return true; }
}
