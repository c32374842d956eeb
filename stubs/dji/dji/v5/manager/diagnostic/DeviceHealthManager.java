// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.diagnostic;

import dji.v5.manager.interfaces.IDeviceHealthManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The aircraft's current health messages; listeners hear the whole list at each change. */
public class DeviceHealthManager implements IDeviceHealthManager {
    private static final DeviceHealthManager INSTANCE = new DeviceHealthManager();
    public static IDeviceHealthManager getInstance() { return INSTANCE; }
    /** The stand-in's own handle (not in the SDK): the aircraft raises and clears messages here. */
    public static DeviceHealthManager standIn() { return INSTANCE; }

    private final List<DJIDeviceHealthInfo> current = new CopyOnWriteArrayList<>();
    private final List<DJIDeviceHealthInfoChangeListener> listeners = new CopyOnWriteArrayList<>();

    /** A message is raised once; raising a code again replaces it. */
    public void raise(DJIDeviceHealthInfo info) {
        current.removeIf(i -> i.informationCode().equals(info.informationCode()));
        current.add(info);
        tell();
    }
    public void clear(String code) { if (current.removeIf(i -> i.informationCode().equals(code))) tell(); }
    private void tell() { for (DJIDeviceHealthInfoChangeListener l : listeners) l.onDeviceHealthInfoUpdate(getCurrentDJIDeviceHealthInfos()); }

    public void init() {}
    public void destroy() { current.clear(); }
    public void addDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener l) { listeners.add(l); }
    public void removeDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener l) { listeners.remove(l); }
    public List<DJIDeviceHealthInfo> getCurrentDJIDeviceHealthInfos() { return new ArrayList<>(current); }
    public void clearAllListeners() { listeners.clear(); }
}
