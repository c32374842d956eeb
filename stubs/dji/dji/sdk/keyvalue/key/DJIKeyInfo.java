// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

public class DJIKeyInfo<T> {
    final String component, name;
    DJIKeyInfo(String component, String name) { this.component = component; this.name = name; }
    public String getIdentifier() { return name; }
    public String toString() { return component + "." + name; }
}
