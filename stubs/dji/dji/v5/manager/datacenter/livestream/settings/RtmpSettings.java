// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.livestream.settings;

public class RtmpSettings {
    private final String url;
    RtmpSettings(Builder b) { url = b.url; }
    public String getUrl() { return url; }
    public static class Builder {
        String url;
        public Builder() {}
        public Builder setUrl(String u) { url = u; return this; }
        public RtmpSettings build() { return new RtmpSettings(this); }
    }
}
