// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.lte;

import dji.sdk.keyvalue.value.airlink.WlmDongleInfo;
import dji.v5.manager.interfaces.ILTEManager;
import java.util.ArrayList;
import java.util.List;

/** LTE: the aircraft and controller have no dongle fitted; listeners hear that when added. Enhanced
 *  transmission (OcuSync with LTE) needs the aircraft's dongle; link listeners hear each change. */
public class LTEManager implements ILTEManager {
    private static final LTEManager INSTANCE = new LTEManager();
    public static ILTEManager getInstance() { return INSTANCE; }
    public final List<WlmDongleInfo> aircraftDongles = new ArrayList<>(), controllerDongles = new ArrayList<>();
    public void addLTEAuthenticationInfoListener(LTEAuthenticationInfoListener l) { l.onLTEAuthenticationInfoUpdate(new LTEAuthenticationInfo(!aircraftDongles.isEmpty(), false)); }
    private LTELinkType link = LTELinkType.OCU_SYNC;
    private final List<LTELinkInfoListener> linking = new java.util.concurrent.CopyOnWriteArrayList<>();
    public void addLTELinkInfoListener(LTELinkInfoListener l) { linking.add(l); l.onLTELinkInfoUpdate(new LTELinkInfo(link)); }
    public void setLTEEnhancedTransmissionType(LTELinkType t, dji.v5.common.callback.CommonCallbacks.CompletionCallback cb) {
        if (t == LTELinkType.OCU_SYNC_LTE && aircraftDongles.isEmpty()) { cb.onFailure(new dji.v5.common.error.StandInError("NO_DONGLE", "The aircraft has no LTE dongle.")); return; }
        link = t;
        for (LTELinkInfoListener l : linking) l.onLTELinkInfoUpdate(new LTELinkInfo(t));
        cb.onSuccess();
    }
    public void addLTEDongleInfoListener(LTEDongleInfoListener l) {
        l.onLTEAircraftDongleInfoUpdate(new ArrayList<>(aircraftDongles));
        l.onLTERemoteControllerDongleInfoUpdate(new ArrayList<>(controllerDongles));
    }
}
