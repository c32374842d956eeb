/*
 * Completion callback whose success and failure handlers both do nothing, for calls that require
 * one.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// The outcome is deliberately ignored.
class ClearNetworkRtkCallback : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {}
    override fun onFailure(error: IDJIError) {}
}
