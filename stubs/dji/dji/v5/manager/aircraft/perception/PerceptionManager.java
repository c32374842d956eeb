// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.perception;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.aircraft.perception.data.PerceptionDirection;
import dji.v5.manager.interfaces.IPerceptionManager;
import java.util.EnumMap;
import java.util.Map;

/** Obstacle warning and braking distances per direction; a value outside 1-30 m is refused. */
public class PerceptionManager implements IPerceptionManager {
    private static final PerceptionManager INSTANCE = new PerceptionManager();
    public static IPerceptionManager getInstance() { return INSTANCE; }
    private final Map<PerceptionDirection, Double> warn = new EnumMap<>(PerceptionDirection.class), brake = new EnumMap<>(PerceptionDirection.class);
    private void put(Map<PerceptionDirection, Double> m, double v, PerceptionDirection d, CommonCallbacks.CompletionCallback cb) {
        if (v < 1 || v > 30) { cb.onFailure(new StandInError("INVALID_PARAM", "The distance is out of range (1-30 m).")); return; }
        m.put(d, v); cb.onSuccess();
    }
    private void get(Map<PerceptionDirection, Double> m, PerceptionDirection d, CommonCallbacks.CompletionCallbackWithParam<Double> cb) {
        Double v = m.get(d);
        if (v == null) cb.onFailure(new StandInError("NOT_SUPPORTED", "No distance set for " + d + ".")); else cb.onSuccess(v);
    }
    public void setObstacleAvoidanceWarningDistance(double v, PerceptionDirection d, CommonCallbacks.CompletionCallback cb) { put(warn, v, d, cb); }
    public void getObstacleAvoidanceWarningDistance(PerceptionDirection d, CommonCallbacks.CompletionCallbackWithParam<Double> cb) { get(warn, d, cb); }
    public void setObstacleAvoidanceBrakingDistance(double v, PerceptionDirection d, CommonCallbacks.CompletionCallback cb) { put(brake, v, d, cb); }
    public void getObstacleAvoidanceBrakingDistance(PerceptionDirection d, CommonCallbacks.CompletionCallbackWithParam<Double> cb) { get(brake, d, cb); }

    // What the sensors see and how avoidance is set: listeners hear each update.
    private final java.util.List<dji.v5.manager.aircraft.perception.listener.ObstacleDataListener> seeing = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener> informing = new java.util.concurrent.CopyOnWriteArrayList<>();
    private dji.v5.manager.aircraft.perception.data.PerceptionInfo info = new dji.v5.manager.aircraft.perception.data.PerceptionInfo();
    public void addObstacleDataListener(dji.v5.manager.aircraft.perception.listener.ObstacleDataListener l) { seeing.add(l); }
    public void removeObstacleDataListener(dji.v5.manager.aircraft.perception.listener.ObstacleDataListener l) { seeing.remove(l); }
    public void addPerceptionInformationListener(dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener l) { informing.add(l); l.onUpdate(info); }
    public void removePerceptionInformationListener(dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener l) { informing.remove(l); }
    // The avoidance type, vision positioning and precision landing: each change is heard by the listeners.
    public void setObstacleAvoidanceType(dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType t, CommonCallbacks.CompletionCallback cb) {
        inform(new dji.v5.manager.aircraft.perception.data.PerceptionInfo(t, info.isVisionPositioningEnabled(), info.isPrecisionLandingEnabled())); cb.onSuccess();
    }
    public void setVisionPositioningEnabled(boolean on, CommonCallbacks.CompletionCallback cb) {
        inform(new dji.v5.manager.aircraft.perception.data.PerceptionInfo(info.getObstacleAvoidanceType(), on, info.isPrecisionLandingEnabled())); cb.onSuccess();
    }
    public void setPrecisionLandingEnabled(boolean on, CommonCallbacks.CompletionCallback cb) {
        inform(new dji.v5.manager.aircraft.perception.data.PerceptionInfo(info.getObstacleAvoidanceType(), info.isVisionPositioningEnabled(), on)); cb.onSuccess();
    }
    /** The stand-in's own handle (not in the SDK): the sensors report what they see. */
    public static void sense(dji.v5.manager.aircraft.perception.data.ObstacleData d) { for (dji.v5.manager.aircraft.perception.listener.ObstacleDataListener l : INSTANCE.seeing) l.onUpdate(d); }
    /** The stand-in's own handle (not in the SDK): the avoidance settings change. */
    public static void inform(dji.v5.manager.aircraft.perception.data.PerceptionInfo i) { INSTANCE.info = i; for (dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener l : INSTANCE.informing) l.onUpdate(i); }
}
