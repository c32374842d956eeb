// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class FlightAssistantKey {
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.flightassistant.LandingProtectionState> KeyLandingProtectionState = new DJIKeyInfo<>("FlightAssistant", "KeyLandingProtectionState");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.flightassistant.AuxiliaryLightMode> KeyTopAuxiliaryLightMode = new DJIKeyInfo<>("FlightAssistant", "KeyTopAuxiliaryLightMode");
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.flightassistant.AuxiliaryLightMode> KeyBottomAuxiliaryLightMode = new DJIKeyInfo<>("FlightAssistant", "KeyBottomAuxiliaryLightMode");
    public static final DJIKeyInfo<java.lang.Boolean> KeyLandingProtectionEnabled = new DJIKeyInfo<>("FlightAssistant", "KeyLandingProtectionEnabled");
}
