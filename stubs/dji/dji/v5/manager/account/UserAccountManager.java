// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.account;

import androidx.fragment.app.FragmentActivity;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.interfaces.IUserAccountManager;

/** The DJI account: signing in needs DJI's servers and a registered app, so it always refuses here. */
public class UserAccountManager implements IUserAccountManager {
    private static final UserAccountManager INSTANCE = new UserAccountManager();
    public static IUserAccountManager getInstance() { return INSTANCE; }
    private LoginInfo info = new LoginInfo();
    public void logInDJIUserAccount(FragmentActivity a, boolean force, CommonCallbacks.CompletionCallback cb) {
        cb.onFailure(new StandInError("SDK_NOT_REGISTERED", "The app isn't registered with DJI."));
    }
    public void logOutDJIUserAccount(CommonCallbacks.CompletionCallback cb) { info = new LoginInfo(); cb.onSuccess(); }
    public LoginInfo getLoginInfo() { return info; }
}
