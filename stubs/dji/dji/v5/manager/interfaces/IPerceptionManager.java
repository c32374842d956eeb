// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.perception.data.PerceptionDirection;

public interface IPerceptionManager {
    void setObstacleAvoidanceWarningDistance(double m, PerceptionDirection d, CommonCallbacks.CompletionCallback cb);
    void getObstacleAvoidanceWarningDistance(PerceptionDirection d, CommonCallbacks.CompletionCallbackWithParam<Double> cb);
    void setObstacleAvoidanceBrakingDistance(double m, PerceptionDirection d, CommonCallbacks.CompletionCallback cb);
    void getObstacleAvoidanceBrakingDistance(PerceptionDirection d, CommonCallbacks.CompletionCallbackWithParam<Double> cb);
    void addObstacleDataListener(dji.v5.manager.aircraft.perception.listener.ObstacleDataListener l);
    void removeObstacleDataListener(dji.v5.manager.aircraft.perception.listener.ObstacleDataListener l);
    void addPerceptionInformationListener(dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener l);
    void removePerceptionInformationListener(dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener l);
    void setObstacleAvoidanceType(dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType t, CommonCallbacks.CompletionCallback cb);
    void setVisionPositioningEnabled(boolean on, CommonCallbacks.CompletionCallback cb);
    void setPrecisionLandingEnabled(boolean on, CommonCallbacks.CompletionCallback cb);
}
