// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flightrecord;

import dji.v5.manager.interfaces.IFlightLogManager;
import java.io.File;

/** The SDK's own flight records, kept in one folder under the temporary directory. */
public class FlightLogManager implements IFlightLogManager {
    private static final FlightLogManager INSTANCE = new FlightLogManager();
    public static IFlightLogManager getInstance() { return INSTANCE; }
    public String getFlightRecordPath() {
        File d = new File(System.getProperty("java.io.tmpdir"), "dji-standin/FlightRecord");
        d.mkdirs();
        return d.getPath();
    }
}
