// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.airlink;

public class WlmDongleInfo {
    private final Boolean sim; private final WlmLinkQualityLevel quality;
    public WlmDongleInfo(Boolean sim, WlmLinkQualityLevel quality) { this.sim = sim; this.quality = quality; }
    public Boolean getIsSimCardInserted() { return sim; }
    public WlmLinkQualityLevel getDeviceNetworkQuality() { return quality; }
}
