// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.rtk.network.INetworkServiceInfoListener;

public interface INetworkRTKManager {
    RTKCustomNetworkSetting getCustomNetworkRTKSettings();
    void setCustomNetworkRTKSettings(RTKCustomNetworkSetting s);
    void startNetworkRTKService(CommonCallbacks.CompletionCallback cb);
    void stopNetworkRTKService(CommonCallbacks.CompletionCallback cb);
    void addNetworkRTKServiceInfoListener(INetworkServiceInfoListener l);
    void removeNetworkRTKServiceInfoListener(INetworkServiceInfoListener l);
}
