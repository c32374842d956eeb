/*
 * Adapts a plain SDK completion callback to one lambda: null on success, the MsdkAircraft.err
 * message on failure.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class DoneCallback(
    private val cb: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallback {

    override fun onSuccess() {
        cb(null)
    }

    override fun onFailure(error: IDJIError) {
        cb(aircraft.err(error))
    }
}
