// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe;

public enum FlySafeDatabaseState {
    NEED_TO_SYNC,
    NEED_TO_IMPORT,
    UP_TO_DATE,
    UNKNOWN;
    public int value() { return ordinal(); }
}
