// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class AirLinkKey {
    public static final DJIKeyInfo<java.util.List<dji.sdk.keyvalue.value.airlink.FrequencyInterferenceInfo>> KeyFrequencyInterference = new DJIKeyInfo<>("AirLink", "KeyFrequencyInterference");
    public static final DJIKeyInfo<java.lang.Integer> KeyFrequencyPoint = new DJIKeyInfo<>("AirLink", "KeyFrequencyPoint");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.common.IntMinMax> KeyFrequencyPointRange = new DJIKeyInfo<>("AirLink", "KeyFrequencyPointRange");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.airlink.FrequencyBand> KeyFrequencyBand = new DJIKeyInfo<>("AirLink", "KeyFrequencyBand");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.airlink.Bandwidth> KeyBandwidth = new DJIKeyInfo<>("AirLink", "KeyBandwidth");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.airlink.ChannelSelectionMode> KeyChannelSelectionMode = new DJIKeyInfo<>("AirLink", "KeyChannelSelectionMode");
    public static final DJIKeyInfo<java.lang.Integer> KeyLinkSignalQuality = new DJIKeyInfo<>("AirLink", "KeyLinkSignalQuality");
}
