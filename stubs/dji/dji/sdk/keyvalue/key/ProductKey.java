// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class ProductKey {
    public static final DJIKeyInfo<dji.sdk.keyvalue.value.product.ProductType> KeyProductType = new DJIKeyInfo<>("Product", "KeyProductType");
    public static final DJIKeyInfo<java.lang.String> KeyFirmwareVersion = new DJIKeyInfo<>("Product", "KeyFirmwareVersion");
}
