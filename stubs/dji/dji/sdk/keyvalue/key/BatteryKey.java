// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class BatteryKey {
    public static final DJIKeyInfo<java.lang.Double> KeyBatteryTemperature = new DJIKeyInfo<>("Battery", "KeyBatteryTemperature");
    public static final DJIKeyInfo<java.util.List<java.lang.Integer>> KeyCellVoltages = new DJIKeyInfo<>("Battery", "KeyCellVoltages");
    public static final DJIKeyInfo<java.lang.Integer> KeyChargeRemainingInPercent = new DJIKeyInfo<>("Battery", "KeyChargeRemainingInPercent");
    public static final DJIKeyInfo<java.lang.Integer> KeyNumberOfDischarges = new DJIKeyInfo<>("Battery", "KeyNumberOfDischarges");
    public static final DJIKeyInfo<java.lang.String> KeySerialNumber = new DJIKeyInfo<>("Battery", "KeySerialNumber");
    public static final DJIKeyInfo<java.lang.Integer> KeyVoltage = new DJIKeyInfo<>("Battery", "KeyVoltage");
    public static final DJIKeyInfo<java.lang.String> KeyFirmwareVersion = new DJIKeyInfo<>("Battery", "KeyFirmwareVersion");
    public static final DJIKeyInfo<java.lang.Integer> KeyBatterySelfDischargeInDays = new DJIKeyInfo<>("Battery", "KeyBatterySelfDischargeInDays");
}
