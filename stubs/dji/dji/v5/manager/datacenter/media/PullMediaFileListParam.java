// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.media;

public class PullMediaFileListParam {
    private final int count;
    public PullMediaFileListParam(Builder b) { count = b.count; }
    public int getCount() { return count; }
    public static final class Builder {
        int count = -1;
        public Builder() {}
        public Builder count(int n) { count = n; return this; }
        public PullMediaFileListParam build() { return new PullMediaFileListParam(this); }
    }
}
