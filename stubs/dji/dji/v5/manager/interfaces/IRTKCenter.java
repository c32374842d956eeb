// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.v5.common.callback.CommonCallbacks;

public interface IRTKCenter {
    INetworkRTKManager getCustomRTKManager();
    void setAircraftRTKModuleEnabled(boolean on, CommonCallbacks.CompletionCallback cb);
    void setRTKReferenceStationSource(RTKReferenceStationSource source, CommonCallbacks.CompletionCallback cb);
}
