// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.upgrade.model;

public class FirmwareInformation {
    private String version; private final String note;
    public FirmwareInformation(String version, String note) { this.version = version; this.note = note; }
    public String getVersion() { return version; }
    public String getReleaseNote() { return note; }
    public void setVersion(String v) { version = v; }
}
