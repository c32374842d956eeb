// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public enum PhotoBurstCount {
    COUNT3(3), COUNT5(5), COUNT7(7), COUNT10(10), COUNT14(14), CONTINUOUS(255), UNKNOWN(65535);
    private final int n;
    PhotoBurstCount(int n) { this.n = n; }
    public int value() { return n; }
    public boolean equals(int v) { return n == v; }
    public static PhotoBurstCount find(int v) { for (PhotoBurstCount c : values()) if (c.n == v) return c; return UNKNOWN; }
}
