// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import dji.v5.manager.aircraft.lte.*;

public interface ILTEManager {
    void addLTEAuthenticationInfoListener(LTEAuthenticationInfoListener l);
    void addLTELinkInfoListener(LTELinkInfoListener l);
    void addLTEDongleInfoListener(LTEDongleInfoListener l);
    void setLTEEnhancedTransmissionType(LTELinkType t, dji.v5.common.callback.CommonCallbacks.CompletionCallback cb);
}
