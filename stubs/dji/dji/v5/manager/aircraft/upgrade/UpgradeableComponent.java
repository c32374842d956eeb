// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.upgrade;

import dji.v5.manager.aircraft.upgrade.model.*;

public class UpgradeableComponent {
    final ComponentType type; UpgradeableComponentState state = UpgradeableComponentState.IDLE; FirmwareInformation current, latest;
    UpgradeableComponent(ComponentType type) { this.type = type; }
    public ComponentType getComponentType() { return type; }
    public UpgradeableComponentState getState() { return state; }
    public FirmwareInformation getFirmwareInformation() { return current; }
    public FirmwareInformation getLatestFirmwareInformation() { return latest; }
}
