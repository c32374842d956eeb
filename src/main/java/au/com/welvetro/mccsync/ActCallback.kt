/*
 * Adapts an SDK completion-with-payload callback to a single lambda: success passes null, and
 * failure passes the message MsdkAircraft.err builds from the error.
 */
package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class ActCallback(
    private val cb: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {

    override fun onSuccess(t: EmptyMsg?) {
        cb(null)
    }

    override fun onFailure(error: IDJIError) {
        cb(aircraft.err(error))
    }
}
