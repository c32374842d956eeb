// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.rtk;

import dji.sdk.keyvalue.value.rtkbasestation.*;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.aircraft.rtk.network.INetworkServiceInfoListener;
import dji.v5.manager.interfaces.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The aircraft's RTK module, its correction source and the custom network (NTRIP) service. */
public class RTKCenter implements IRTKCenter {
    private static final RTKCenter INSTANCE = new RTKCenter();
    public static IRTKCenter getInstance() { return INSTANCE; }
    public boolean enabled; public RTKReferenceStationSource source;

    private final INetworkRTKManager custom = new INetworkRTKManager() {
        RTKCustomNetworkSetting settings; final List<INetworkServiceInfoListener> ls = new CopyOnWriteArrayList<>();
        void to(RTKServiceState s) { for (INetworkServiceInfoListener l : ls) l.onServiceStateUpdate(s); }
        public RTKCustomNetworkSetting getCustomNetworkRTKSettings() { return settings; }
        public void setCustomNetworkRTKSettings(RTKCustomNetworkSetting s) { settings = s; }
        public void startNetworkRTKService(CommonCallbacks.CompletionCallback cb) {
            if (source != RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE || settings == null || settings.getServerAddress() == null || settings.getServerAddress().isEmpty()) {
                cb.onFailure(new StandInError("INVALID_PARAM", "No custom network RTK settings.")); return;
            }
            // The stub reports CONNECTING then TRANSMITTING at once and succeeds without
            // contacting any server, unlike the SDK, whose network RTK service connects to the
            // configured caster over the network before it transmits.
            to(RTKServiceState.CONNECTING); to(RTKServiceState.TRANSMITTING); cb.onSuccess();
        }
        public void stopNetworkRTKService(CommonCallbacks.CompletionCallback cb) { to(RTKServiceState.DISABLED); cb.onSuccess(); }
        public void addNetworkRTKServiceInfoListener(INetworkServiceInfoListener l) { ls.add(l); }
        public void removeNetworkRTKServiceInfoListener(INetworkServiceInfoListener l) { ls.remove(l); }
    };

    public INetworkRTKManager getCustomRTKManager() { return custom; }
    public void setAircraftRTKModuleEnabled(boolean on, CommonCallbacks.CompletionCallback cb) { enabled = on; cb.onSuccess(); }
    public void setRTKReferenceStationSource(RTKReferenceStationSource s, CommonCallbacks.CompletionCallback cb) { source = s; cb.onSuccess(); }
}
