// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class DJIActionKeyInfo<T, R> extends DJIKeyInfo<T> {
    DJIActionKeyInfo(String component, String name) { super(component, name); }
}
