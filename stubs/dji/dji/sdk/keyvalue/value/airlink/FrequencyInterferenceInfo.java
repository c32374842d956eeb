// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.airlink;

public class FrequencyInterferenceInfo {
    java.lang.Double frequencyFrom;
    java.lang.Double frequencyTo;
    java.lang.Integer rssi;
    public FrequencyInterferenceInfo() {}
    public FrequencyInterferenceInfo(java.lang.Double frequencyFrom, java.lang.Double frequencyTo, java.lang.Integer rssi) { this.frequencyFrom = frequencyFrom; this.frequencyTo = frequencyTo; this.rssi = rssi; }
    public java.lang.Double getFrequencyFrom() { return frequencyFrom; }
    public void setFrequencyFrom(java.lang.Double v) { frequencyFrom = v; }
    public java.lang.Double getFrequencyTo() { return frequencyTo; }
    public void setFrequencyTo(java.lang.Double v) { frequencyTo = v; }
    public java.lang.Integer getRssi() { return rssi; }
    public void setRssi(java.lang.Integer v) { rssi = v; }
}
