// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

import java.util.List;

/** A FlySafe tip: a zone the aircraft is near or at. */
public class FlySafeTipInformation {
    private final FlySafeTipEvent event; private final int heightLimit; private final List<FlyZoneInformation> zones; private final String description;
    public FlySafeTipInformation(FlySafeTipEvent event, int heightLimit, List<FlyZoneInformation> zones, String description) {
        this.event = event; this.heightLimit = heightLimit; this.zones = zones; this.description = description;
    }
    public FlySafeTipEvent getEvent() { return event; }
    public int getHeightLimit() { return heightLimit; }
    public List<FlyZoneInformation> getFlyZoneInformation() { return zones; }
    public String getDescription() { return description; }
}
