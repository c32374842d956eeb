// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import dji.v5.manager.diagnostic.DJIDeviceHealthInfo;
import dji.v5.manager.diagnostic.DJIDeviceHealthInfoChangeListener;
import java.util.List;

public interface IDeviceHealthManager {
    void init();
    void destroy();
    void addDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener l);
    void removeDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener l);
    List<DJIDeviceHealthInfo> getCurrentDJIDeviceHealthInfos();
    void clearAllListeners();
}
