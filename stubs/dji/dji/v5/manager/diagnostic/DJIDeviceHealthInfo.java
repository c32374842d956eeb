// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.diagnostic;

/** One health message the aircraft raises: its code, level, title, description and component. */
public class DJIDeviceHealthInfo {
    protected String informationCode;
    protected WarningLevel warningLevel;
    protected String title;
    protected String description;
    private int componentId;
    public DJIDeviceHealthInfo() {}
    /** The stand-in's own constructor (not in the SDK), for the messages an aircraft raises. */
    public DJIDeviceHealthInfo(String code, WarningLevel level, String title, String description, int componentId) {
        this.informationCode = code; this.warningLevel = level; this.title = title; this.description = description; this.componentId = componentId;
    }
    public String informationCode() { return informationCode; }
    public int componentId() { return componentId; }
    public int sensorIndex() { return 0; }
    public String title() { return title; }
    public String description() { return description; }
    public WarningLevel warningLevel() { return warningLevel; }
}
