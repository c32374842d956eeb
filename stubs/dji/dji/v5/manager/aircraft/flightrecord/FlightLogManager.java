// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flightrecord;

import dji.v5.manager.interfaces.IFlightLogManager;
import java.io.File;

/** The SDK's own flight records, kept in the app's own files folder as on a controller, so each run has its own. */
public class FlightLogManager implements IFlightLogManager {
    private static final FlightLogManager INSTANCE = new FlightLogManager();
    public static IFlightLogManager getInstance() { return INSTANCE; }
    public String getFlightRecordPath() {
        File d = new File(((dji.v5.manager.SDKManager) dji.v5.manager.SDKManager.getInstance()).context.getFilesDir(), "DJI/FlightRecord");
        d.mkdirs();
        return d.getPath();
    }
}
