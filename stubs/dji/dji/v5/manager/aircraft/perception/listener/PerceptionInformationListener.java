// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.perception.listener;

public interface PerceptionInformationListener {
    void onUpdate(dji.v5.manager.aircraft.perception.data.PerceptionInfo info);
}
