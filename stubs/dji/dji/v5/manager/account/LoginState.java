// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.account;

public enum LoginState {
    NOT_LOGGED_IN,
    LOGGED_IN,
    TOKEN_OUT_OF_DATE,
    UNKNOWN
}
