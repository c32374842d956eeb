// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.ComponentIndexType;

public class KeyTools {
    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> info) { return new DJIKey<>(info, 0); }
    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> info, int index) { return new DJIKey<>(info, index); }
    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> info, ComponentIndexType index) { return new DJIKey<>(info, index.value()); }
    public static <T, R> DJIKey.ActionKey<T, R> createKey(DJIActionKeyInfo<T, R> info) { return new DJIKey.ActionKey<>(info, 0); }
    public static <T, R> DJIKey.ActionKey<T, R> createKey(DJIActionKeyInfo<T, R> info, int index) { return new DJIKey.ActionKey<>(info, index); }
    public static <T, R> DJIKey.ActionKey<T, R> createKey(DJIActionKeyInfo<T, R> info, ComponentIndexType index) { return new DJIKey.ActionKey<>(info, index.value()); }
}
