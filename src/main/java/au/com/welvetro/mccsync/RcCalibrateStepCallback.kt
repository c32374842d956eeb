package au.com.welvetro.mccsync

import android.util.Log
import dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// The answer for one remote-controller calibration step. Hands back the
// state name on success, or the error text on failure.
class RcCalibrateStepCallback(
    private val done: (result: String?, err: String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<RcCalibrateState> {
    override fun onSuccess(t: RcCalibrateState?) {
        Log.i("HelmRcCal", "answer ${t?.name}")
        // A null state reaches done as (null, null), with neither a result nor an error.
        done(t?.name, null)
    }
    override fun onFailure(error: IDJIError) {
        Log.i("HelmRcCal", "failed ${aircraft.err(error)}")
        // Failure always passes a null result.
        done(null, aircraft.err(error))
    }
}
