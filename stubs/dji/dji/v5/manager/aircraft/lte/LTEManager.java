// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.lte;

import dji.sdk.keyvalue.value.airlink.WlmDongleInfo;
import dji.v5.manager.interfaces.ILTEManager;
import java.util.ArrayList;
import java.util.List;

/** LTE: the aircraft and controller have no dongle fitted; listeners hear that when added. */
public class LTEManager implements ILTEManager {
    private static final LTEManager INSTANCE = new LTEManager();
    public static ILTEManager getInstance() { return INSTANCE; }
    public final List<WlmDongleInfo> aircraftDongles = new ArrayList<>(), controllerDongles = new ArrayList<>();
    public void addLTEAuthenticationInfoListener(LTEAuthenticationInfoListener l) { l.onLTEAuthenticationInfoUpdate(new LTEAuthenticationInfo(!aircraftDongles.isEmpty(), false)); }
    public void addLTELinkInfoListener(LTELinkInfoListener l) { l.onLTELinkInfoUpdate(new LTELinkInfo(LTELinkType.values()[0])); }
    public void addLTEDongleInfoListener(LTEDongleInfoListener l) {
        l.onLTEAircraftDongleInfoUpdate(new ArrayList<>(aircraftDongles));
        l.onLTERemoteControllerDongleInfoUpdate(new ArrayList<>(controllerDongles));
    }
}
