// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

import dji.v5.manager.aircraft.flysafe.FlySafeDatabaseComponent;

public class FlySafeDatabaseInfo {
    private final String name; private final long stamp; private final FlySafeDatabaseComponent component;
    public FlySafeDatabaseInfo(String name, long stamp, FlySafeDatabaseComponent component) { this.name = name; this.stamp = stamp; this.component = component; }
    public long getDatabaseTimeStamp() { return stamp; }
    public String getDatabaseName() { return name; }
    public FlySafeDatabaseComponent getComponent() { return component; }
}
