// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager;

import android.content.Context;
import dji.v5.common.error.StandInError;
import dji.v5.common.register.DJISDKInitEvent;
import dji.v5.manager.interfaces.ISDKManager;
import dji.v5.manager.interfaces.SDKManagerCallback;

/** Initialises at once; registering with DJI always refuses, since no app key is made here. */
public class SDKManager implements ISDKManager {
    private static final SDKManager INSTANCE = new SDKManager();
    public static ISDKManager getInstance() { return INSTANCE; }
    private SDKManagerCallback cb;
    public int inits;
    /** The app's context given to init (stand-in handle, not in the SDK): the SDK keeps its files in the app's storage. */
    public volatile Context context;

    public void init(Context ctx, SDKManagerCallback cb) {
        this.cb = cb; inits++; context = ctx;
        cb.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 2);
        cb.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 2);
    }
    public void registerApp() {
        if (cb != null) cb.onRegisterFailure(new StandInError("INVALID_APP_KEY", "No DJI app key in this build."));
    }
    public boolean isRegistered() { return false; }
}
