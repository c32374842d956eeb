// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

import java.util.List;

/** A serious FlySafe warning: the aircraft is in a zone, with the seconds before it acts. */
public class FlySafeSeriousWarningInformation {
    private final FlySafeSeriousWarningEvent event; private final int heightLimit; private final int countdown; private final List<FlyZoneInformation> zones; private final String description;
    public FlySafeSeriousWarningInformation(FlySafeSeriousWarningEvent event, int heightLimit, int countdown, List<FlyZoneInformation> zones, String description) {
        this.event = event; this.heightLimit = heightLimit; this.countdown = countdown; this.zones = zones; this.description = description;
    }
    public FlySafeSeriousWarningEvent getEvent() { return event; }
    public int getHeightLimit() { return heightLimit; }
    public int getCountdown() { return countdown; }
    public List<FlyZoneInformation> getFlyZoneInformation() { return zones; }
    public String getDescription() { return description; }
}
