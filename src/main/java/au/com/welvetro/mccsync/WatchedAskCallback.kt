/*
 * Feeds a one-off query result into a MsdkAircraft.Watched: success goes through put, and failure
 * stores the MsdkAircraft.err message in why.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class WatchedAskCallback<T>(
    private val watched: MsdkAircraft.Watched<T>,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<T> {

    override fun onFailure(error: IDJIError) {
        watched.why = aircraft.err(error)
    }

    override fun onSuccess(t: T) {
        watched.put(t)
    }
}
