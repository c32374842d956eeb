// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.lte;

public class LTEAuthenticationInfo {
    private final boolean available, authenticated;
    public LTEAuthenticationInfo(boolean available, boolean authenticated) { this.available = available; this.authenticated = authenticated; }
    public boolean isLTEAuthenticationAvailable() { return available; }
    public boolean isLTEAuthenticated() { return authenticated; }
}
