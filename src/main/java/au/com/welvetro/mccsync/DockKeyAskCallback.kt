/*
 * Records the answer to a one-off query on a shared MsdkAircraft.DockKey, keeping its value,
 * timestamps and success and failure counters there.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class DockKeyAskCallback<T>(
    private val key: MsdkAircraft.DockKey<T>,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<T> {

    override fun onSuccess(t: T) {
        val ts = System.currentTimeMillis()
        key.v = t; key.at = ts; key.answered = ts; key.heard++
    }

    override fun onFailure(error: IDJIError) {
        key.why = aircraft.err(error)
        // On failure v and at keep their earlier values, so only why, answered and refused change.
        key.answered = System.currentTimeMillis()
        key.refused++
    }
}
