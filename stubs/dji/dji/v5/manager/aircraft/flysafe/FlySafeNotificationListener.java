// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe;

import dji.v5.manager.aircraft.flysafe.info.*;
import java.util.List;

public interface FlySafeNotificationListener {
    void onTipNotificationUpdate(FlySafeTipInformation info);
    void onWarningNotificationUpdate(FlySafeWarningInformation info);
    void onSeriousWarningNotificationUpdate(FlySafeSeriousWarningInformation info);
    void onReturnToHomeNotificationUpdate(FlySafeReturnToHomeInformation info);
    void onSurroundingFlyZonesUpdate(List<FlyZoneInformation> zones);
}
