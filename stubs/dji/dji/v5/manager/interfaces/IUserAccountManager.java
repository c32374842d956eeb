// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import androidx.fragment.app.FragmentActivity;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.account.LoginInfo;

public interface IUserAccountManager {
    void logInDJIUserAccount(FragmentActivity activity, boolean force, CommonCallbacks.CompletionCallback cb);
    void logOutDJIUserAccount(CommonCallbacks.CompletionCallback cb);
    LoginInfo getLoginInfo();
}
