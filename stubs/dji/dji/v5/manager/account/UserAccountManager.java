// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.account;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.interfaces.IUserAccountManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The DJI account. Signing in opens a sign-in page (account and password) over the calling
 *  screen and checks them against the accounts this stand-in's sign-in service holds. */
public class UserAccountManager implements IUserAccountManager {
    private static final UserAccountManager INSTANCE = new UserAccountManager();
    public static IUserAccountManager getInstance() { return INSTANCE; }
    /** The stand-in's own handle (not in the SDK): its sign-in service's accounts. */
    public static UserAccountManager standIn() { return INSTANCE; }
    /** Account → password, as the sign-in service knows them. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    private volatile LoginInfo info = new LoginInfo();

    public void logInDJIUserAccount(FragmentActivity a, boolean force, CommonCallbacks.CompletionCallback cb) {
        if (!force && info.getLoginState() == LoginState.LOGGED_IN) { cb.onSuccess(); return; }
        EditText who = new EditText(a), pass = new EditText(a);
        who.setHint("Account");
        pass.setHint("Password");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(who);
        page.addView(pass);
        new AlertDialog.Builder(a).setTitle("DJI account").setView(page)
            .setPositiveButton("Sign in", (d, i) -> {
                String account = who.getText().toString().trim();
                String known = accounts.get(account);
                if (known == null || !known.equals(pass.getText().toString())) {
                    cb.onFailure(new StandInError("LOGIN_FAILED", "The account or password is wrong."));
                    return;
                }
                info = new LoginInfo(account, LoginState.LOGGED_IN);
                cb.onSuccess();
            })
            .setNegativeButton("Cancel", (d, i) -> cb.onFailure(new StandInError("USER_CANCELLED", "Sign-in was cancelled.")))
            .show();
    }
    public void logOutDJIUserAccount(CommonCallbacks.CompletionCallback cb) { info = new LoginInfo(); cb.onSuccess(); }
    public LoginInfo getLoginInfo() { return info; }
}
