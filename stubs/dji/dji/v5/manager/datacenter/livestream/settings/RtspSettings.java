// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.livestream.settings;

public class RtspSettings {
    private final String user, password; private final int port;
    RtspSettings(Builder b) { user = b.user; password = b.password; port = b.port; }
    public String getUserName() { return user; }
    public String getPassword() { return password; }
    public int getPort() { return port; }
    public static class Builder {
        String user, password; int port;
        public Builder() {}
        public Builder setUserName(String u) { user = u; return this; }
        public Builder setPassWord(String p) { password = p; return this; }
        public Builder setPort(int p) { port = p; return this; }
        public RtspSettings build() { return new RtspSettings(this); }
    }
}
