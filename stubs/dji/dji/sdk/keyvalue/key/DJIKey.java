// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.key;

/** One key on one component: equal keys name the same value in KeyManager. */
public class DJIKey<T> {
    protected final int mComponentIndex;
    protected final DJIKeyInfo<T> mKeyInfo;
    protected DJIKey(DJIKeyInfo<T> info, int index) { mKeyInfo = info; mComponentIndex = index; }
    public int getComponentIndex() { return mComponentIndex; }
    public DJIKeyInfo<T> getKeyInfo() { return mKeyInfo; }
    public String getKeyIdentifier() { return mKeyInfo.getIdentifier(); }
    public boolean equals(Object o) {
        return o instanceof DJIKey && ((DJIKey<?>) o).mKeyInfo.toString().equals(mKeyInfo.toString())
            && ((DJIKey<?>) o).mComponentIndex == mComponentIndex;
    }
    public int hashCode() { return mKeyInfo.toString().hashCode() * 31 + mComponentIndex; }
    public String toString() { return mKeyInfo + "[" + mComponentIndex + "]"; }

    public static class ActionKey<T, R> extends DJIKey<T> {
        ActionKey(DJIActionKeyInfo<T, R> info, int index) { super(info, index); }
    }
}
