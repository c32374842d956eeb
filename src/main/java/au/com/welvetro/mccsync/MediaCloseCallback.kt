/*
 * Completion callback with two empty handlers, for SDK media calls that require a callback.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// The outcome is deliberately ignored.
class MediaCloseCallback : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {}
    override fun onFailure(error: IDJIError) {}
}
