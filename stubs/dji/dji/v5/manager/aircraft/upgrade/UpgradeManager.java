// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.upgrade;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.key.RemoteControllerKey;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.KeyManager;
import dji.v5.manager.aircraft.upgrade.model.*;
import java.util.*;

/** The aircraft's and controller's firmware: a check reads their versions; nothing newer is offered here. */
public class UpgradeManager {
    private static final UpgradeManager INSTANCE = new UpgradeManager();
    public static UpgradeManager getInstance() { return INSTANCE; }
    private final List<UpgradeableComponent> parts = Arrays.asList(
        new UpgradeableComponent(ComponentType.AIRCRAFT), new UpgradeableComponent(ComponentType.REMOTE_CONTROLLER));

    public List<UpgradeableComponent> getUpgradeableComponents() { return new ArrayList<>(parts); }
    public void checkUpgradeableComponents(CommonCallbacks.CompletionCallbackWithParam<ComponentType> cb) {
        for (UpgradeableComponent c : parts) {
            String v = KeyManager.getInstance().getValue(KeyTools.createKey(c.type == ComponentType.AIRCRAFT
                ? FlightControllerKey.KeyFirmwareVersion : RemoteControllerKey.KeyFirmwareVersion));
            c.current = v == null ? null : new FirmwareInformation(v, null);
            c.latest = c.current;
            c.state = v == null ? UpgradeableComponentState.UNKNOWN : UpgradeableComponentState.UP_TO_DATE;
            if (cb != null) cb.onSuccess(c.type);
        }
    }
}
