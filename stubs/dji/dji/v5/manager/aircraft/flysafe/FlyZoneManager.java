// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe;

import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.account.LoginState;
import dji.v5.manager.account.UserAccountManager;
import dji.v5.manager.aircraft.flysafe.info.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** GEO zones near a point, the aircraft's unlock licences, its GEO database and its FlySafe notices. */
public class FlyZoneManager {
    private static final FlyZoneManager INSTANCE = new FlyZoneManager();
    public static FlyZoneManager getInstance() { return INSTANCE; }

    /** The zones this stand-in knows (none unless added), and the licences on the aircraft. */
    public final List<FlyZoneInformation> zones = new CopyOnWriteArrayList<>();
    private final List<FlyZoneLicenseInfo> onAircraft = new CopyOnWriteArrayList<>();
    /** DJI's licence server: the unlock licences each account holds (stand-in handle, not in the SDK). */
    public final Map<String, List<FlyZoneLicenseInfo>> onServer = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile List<FlyZoneLicenseInfo> downloaded = new ArrayList<>();
    private final List<FlySafeDatabaseListener> listeners = new CopyOnWriteArrayList<>();

    public void getFlyZonesInSurroundingArea(LocationCoordinate2D at, CommonCallbacks.CompletionCallbackWithParam<List<FlyZoneInformation>> cb) {
        if (at == null || at.getLatitude() == null || Math.abs(at.getLatitude()) > 90) { cb.onFailure(new StandInError("INVALID_PARAM", "Not a position.")); return; }
        cb.onSuccess(new ArrayList<>(zones));
    }
    public void downloadFlyZoneLicensesFromServer(CommonCallbacks.CompletionCallbackWithParam<List<FlyZoneLicenseInfo>> cb) {
        if (UserAccountManager.getInstance().getLoginInfo().getLoginState() != LoginState.LOGGED_IN) {
            cb.onFailure(new StandInError("NOT_LOGGED_IN", "Sign in to a DJI account first.")); return;
        }
        List<FlyZoneLicenseInfo> mine = onServer.get(UserAccountManager.getInstance().getLoginInfo().getAccount());
        downloaded = mine == null ? new ArrayList<>() : new ArrayList<>(mine);
        cb.onSuccess(new ArrayList<>(downloaded));
    }
    /** Puts the last downloaded licences on the aircraft, replacing any with the same id. */
    public void pushFlyZoneLicensesToAircraft(CommonCallbacks.CompletionCallback cb) {
        if (!dji.v5.manager.datacenter.MediaDataCenter.standIn().aircraftConnected()) { cb.onFailure(new StandInError("NOT_CONNECTED", "The aircraft isn't connected.")); return; }
        for (FlyZoneLicenseInfo l : downloaded) {
            onAircraft.removeIf(o -> o.getLicenseId() == l.getLicenseId());
            onAircraft.add(l);
        }
        cb.onSuccess();
    }
    public void pullFlyZoneLicensesFromAircraft(CommonCallbacks.CompletionCallbackWithParam<List<FlyZoneLicenseInfo>> cb) { cb.onSuccess(new ArrayList<>(onAircraft)); }
    public void setFlyZoneLicensesEnabled(FlyZoneLicenseInfo l, boolean on, CommonCallbacks.CompletionCallback cb) {
        if (!onAircraft.contains(l)) { cb.onFailure(new StandInError("LICENSE_NOT_FOUND", "That licence isn't on the aircraft.")); return; }
        l.enabled = on; cb.onSuccess();
    }
    private final List<FlySafeNotificationListener> notified = new CopyOnWriteArrayList<>();
    public void addFlySafeNotificationListener(FlySafeNotificationListener l) { notified.add(l); }
    public void removeFlySafeNotificationListener(FlySafeNotificationListener l) { notified.remove(l); }
    /** The aircraft's FlySafe system gives a notice (stand-in handle, not in the SDK): a tip, warning,
     *  serious warning or return-home information, heard by every notification listener. */
    public void raise(Object notice) {
        for (FlySafeNotificationListener l : notified) {
            if (notice instanceof FlySafeTipInformation) l.onTipNotificationUpdate((FlySafeTipInformation) notice);
            else if (notice instanceof FlySafeWarningInformation) l.onWarningNotificationUpdate((FlySafeWarningInformation) notice);
            else if (notice instanceof FlySafeSeriousWarningInformation) l.onSeriousWarningNotificationUpdate((FlySafeSeriousWarningInformation) notice);
            else l.onReturnToHomeNotificationUpdate((FlySafeReturnToHomeInformation) notice);
        }
    }
    public void addFlySafeDatabaseListener(FlySafeDatabaseListener l) { listeners.add(l); }
    public void removeFlySafeDatabaseListener(FlySafeDatabaseListener l) { listeners.remove(l); }
    public void pushFlySafeDynamicDatabaseToAircraft(CommonCallbacks.CompletionCallbackWithProgress<Double> cb) {
        for (double p = 0; p <= 100; p += 50) cb.onProgressUpdate(p);
        FlySafeDatabaseInfo info = new FlySafeDatabaseInfo("dynamic", System.currentTimeMillis(), FlySafeDatabaseComponent.values()[0]);
        for (FlySafeDatabaseListener l : listeners) l.onFlySafeDatabaseInfoUpdate(info);
        cb.onSuccess();
    }
}
