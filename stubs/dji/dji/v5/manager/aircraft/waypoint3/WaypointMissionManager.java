// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.waypoint3;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.KeyManager;
import dji.v5.manager.aircraft.waypoint3.model.BreakPointInfo;
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo;
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState;
import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** The aircraft's missions: KMZ files pushed to it by name, and the one it runs. */
public class WaypointMissionManager {
    private static final WaypointMissionManager INSTANCE = new WaypointMissionManager();
    public static WaypointMissionManager getInstance() { return INSTANCE; }

    private final Map<String, byte[]> onAircraft = new HashMap<>();
    private final List<WaypointMissionExecuteStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<WaylineExecutingInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    private WaypointMissionExecuteState state = WaypointMissionExecuteState.IDLE;
    private String running;
    /** The running mission's last waypoint, read from its waylines; -1 when unknown (it then never finishes). */
    private int last = -1;

    /** The missions on the aircraft, by name (the KMZ file's name without .kmz), with their bytes. */
    public synchronized Map<String, byte[]> missions() { return new HashMap<>(onAircraft); }
    public synchronized WaypointMissionExecuteState state() { return state; }

    private boolean connected() { return Boolean.TRUE.equals(KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyConnection))); }
    private void to(WaypointMissionExecuteState s) { synchronized (this) { state = s; } for (WaypointMissionExecuteStateListener l : stateListeners) l.onMissionStateUpdate(s); }
    private boolean refuse(Object cb, String code, String text) {
        StandInError e = new StandInError(code, text);
        if (cb instanceof CommonCallbacks.CompletionCallback) ((CommonCallbacks.CompletionCallback) cb).onFailure(e);
        else ((CommonCallbacks.CompletionCallbackWithProgress<?>) cb).onFailure(e);
        return true;
    }

    /**
     * Nothing is sent to an aircraft here: the file is only checked to start with the zip
     * signature and is kept in memory under its name, and progress goes out at once in fixed steps
     * of 0, 25, 50, 75 and 100 on the caller's thread before onSuccess, where the SDK reports the
     * upload to the aircraft as it happens.
     */
    public void pushKMZFileToAircraft(String path, CommonCallbacks.CompletionCallbackWithProgress<Double> cb) {
        if (!connected()) { refuse(cb, "NOT_CONNECTED", "The aircraft isn't connected."); return; }
        File f = new File(path);
        byte[] kmz;
        try { kmz = java.nio.file.Files.readAllBytes(f.toPath()); } catch (Exception e) { refuse(cb, "FILE_NOT_FOUND", "No mission file at " + path + "."); return; }
        if (kmz.length < 4 || kmz[0] != 'P' || kmz[1] != 'K') { refuse(cb, "INVALID_FILE", "The mission file isn't a KMZ."); return; }
        to(WaypointMissionExecuteState.UPLOADING);
        for (int p = 0; p <= 100; p += 25) cb.onProgressUpdate((double) p);
        synchronized (this) { onAircraft.put(f.getName().replaceAll("\\.kmz$", ""), kmz); }
        to(WaypointMissionExecuteState.READY);
        cb.onSuccess();
    }

    public void startMission(String name, CommonCallbacks.CompletionCallback cb) { start(name, 0, cb); }
    public void startMission(String name, BreakPointInfo from, CommonCallbacks.CompletionCallback cb) { start(name, from.getWaypointID() == null ? 0 : from.getWaypointID(), cb); }
    /**
     * Only missions pushed through this instance can start. onSuccess and the PREPARING and
     * EXECUTING states all come at once on the caller's thread, and the start waypoint is reached
     * immediately, while with the SDK these follow the aircraft's actual flight.
     */
    private void start(String name, int waypoint, CommonCallbacks.CompletionCallback cb) {
        if (!connected()) { refuse(cb, "NOT_CONNECTED", "The aircraft isn't connected."); return; }
        synchronized (this) {
            if (!onAircraft.containsKey(name)) { refuse(cb, "MISSION_NOT_FOUND", "The mission " + name + " isn't on the aircraft."); return; }
            if (running != null) { refuse(cb, "MISSION_RUNNING", "A mission is already running."); return; }
            running = name;
            last = waypoints(onAircraft.get(name)) - 1;
        }
        cb.onSuccess();
        to(WaypointMissionExecuteState.PREPARING);
        to(WaypointMissionExecuteState.EXECUTING);
        reachWaypoint(waypoint);
    }

    /** The stand-in's way to move the running mission on (not in the SDK): the aircraft reached waypoint i. */
    public void reachWaypoint(int i) {
        String name; synchronized (this) { name = running; }
        if (name == null) return;
        WaylineExecutingInfo info = new WaylineExecutingInfo(name, 0, i);
        for (WaylineExecutingInfoListener l : infoListeners) l.onWaylineExecutingInfoUpdate(info);
        // At its last waypoint the mission is done, as the SDK reports it: finished, then ready again.
        synchronized (this) { if (last < 0 || i < last || !name.equals(running)) return; running = null; }
        to(WaypointMissionExecuteState.FINISHED);
        to(WaypointMissionExecuteState.READY);
    }

    /** The waypoints of a KMZ: the placemarks of its waylines.wpml, or 0 when it has none to read. */
    private static int waypoints(byte[] kmz) {
        try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(kmz))) {
            for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; )
                if (e.getName().endsWith("waylines.wpml")) return new String(z.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("<Placemark>", -1).length - 1;
        } catch (java.io.IOException ignored) { }
        return 0;
    }

    public void stopMission(String name, CommonCallbacks.CompletionCallback cb) {
        synchronized (this) {
            if (running == null || !running.equals(name)) { refuse(cb, "NO_MISSION_RUNNING", "The mission " + name + " isn't running."); return; }
            running = null;
        }
        cb.onSuccess();
        to(WaypointMissionExecuteState.READY);
    }
    public void pauseMission(CommonCallbacks.CompletionCallback cb) {
        if (state() != WaypointMissionExecuteState.EXECUTING) { refuse(cb, "NOT_EXECUTING", "No mission is flying."); return; }
        cb.onSuccess(); to(WaypointMissionExecuteState.INTERRUPTED);
    }
    public void resumeMission(CommonCallbacks.CompletionCallback cb) {
        if (state() != WaypointMissionExecuteState.INTERRUPTED) { refuse(cb, "NOT_PAUSED", "No mission is paused."); return; }
        cb.onSuccess(); to(WaypointMissionExecuteState.RECOVERING); to(WaypointMissionExecuteState.EXECUTING);
    }

    public void addWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener l) { stateListeners.add(l); }
    public void removeWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener l) { stateListeners.remove(l); }
    public void addWaylineExecutingInfoListener(WaylineExecutingInfoListener l) { infoListeners.add(l); }
    public void removeWaylineExecutingInfoListener(WaylineExecutingInfoListener l) { infoListeners.remove(l); }
}
