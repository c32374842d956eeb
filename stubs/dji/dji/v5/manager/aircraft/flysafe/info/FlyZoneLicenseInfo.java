// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

import java.util.List;

public class FlyZoneLicenseInfo {
    private final int id; private final String description, sn; private final List<Integer> zones; private final long from, to;
    public boolean enabled;
    public FlyZoneLicenseInfo(int id, String description, List<Integer> zones, long from, long to, String sn) {
        this.id = id; this.description = description; this.zones = zones; this.from = from; this.to = to; this.sn = sn;
    }
    public String getSN() { return sn; }
    public long getStartTimeStamp() { return from; }
    public long getEndTimeStamp() { return to; }
    public int getLicenseId() { return id; }
    public boolean isEnabled() { return enabled; }
    public boolean isValid() { long now = System.currentTimeMillis(); return from <= now && now <= to; }
    public String getDescription() { return description; }
    public List<Integer> getFlyZoneIDs() { return zones; }
}
