// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.account;

public class LoginInfo {
    private final String account; private final LoginState state;
    public LoginInfo() { this(null, LoginState.NOT_LOGGED_IN); }
    LoginInfo(String account, LoginState state) { this.account = account; this.state = state; }
    public String getAccount() { return account; }
    public LoginState getLoginState() { return state; }
}
