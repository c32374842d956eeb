// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.perception.data;

import java.util.ArrayList;
import java.util.List;

public class ObstacleData {
    List<Integer> horizontal = new ArrayList<>();
    int interval, up, down;
    public ObstacleData() {}
    /** The stand-in's own constructor: the ring in millimetres every interval degrees, then up and down. */
    public ObstacleData(List<Integer> horizontal, int interval, int up, int down) { this.horizontal = horizontal; this.interval = interval; this.up = up; this.down = down; }
    public List<Integer> getHorizontalObstacleDistance() { return horizontal; }
    public int getUpwardObstacleDistance() { return up; }
    public int getDownwardObstacleDistance() { return down; }
    public int getHorizontalAngleInterval() { return interval; }
}
