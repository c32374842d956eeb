// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.flightcontroller;

/**
 * Holds four Boolean flags for the front, status-indicator, rear and navigation LEDs; each stays
 * null, not false, until set.
 */
public class LEDsSettings {
    java.lang.Boolean frontLEDsOn;
    java.lang.Boolean statusIndicatorLEDsOn;
    java.lang.Boolean rearLEDsOn;
    java.lang.Boolean navigationLEDsOn;
    public LEDsSettings() {}
    public LEDsSettings(java.lang.Boolean front, java.lang.Boolean status, java.lang.Boolean rear, java.lang.Boolean navigation) { frontLEDsOn = front; statusIndicatorLEDsOn = status; rearLEDsOn = rear; navigationLEDsOn = navigation; }
    public java.lang.Boolean getFrontLEDsOn() { return frontLEDsOn; }
    public void setFrontLEDsOn(java.lang.Boolean v) { frontLEDsOn = v; }
    public java.lang.Boolean getStatusIndicatorLEDsOn() { return statusIndicatorLEDsOn; }
    public void setStatusIndicatorLEDsOn(java.lang.Boolean v) { statusIndicatorLEDsOn = v; }
    public java.lang.Boolean getRearLEDsOn() { return rearLEDsOn; }
    public void setRearLEDsOn(java.lang.Boolean v) { rearLEDsOn = v; }
    public java.lang.Boolean getNavigationLEDsOn() { return navigationLEDsOn; }
    public void setNavigationLEDsOn(java.lang.Boolean v) { navigationLEDsOn = v; }
}
