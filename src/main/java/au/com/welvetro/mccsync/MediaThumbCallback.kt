/*
 * Hands a fetched thumbnail bitmap to done, or null on any failure, dropping the error itself.
 */
package au.com.welvetro.mccsync

import android.graphics.Bitmap

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class MediaThumbCallback(
    private val done: (Bitmap?) -> Unit
) : CommonCallbacks.CompletionCallbackWithParam<Bitmap> {

    override fun onSuccess(b: Bitmap) {
        done(b)
    }

    override fun onFailure(error: IDJIError) {
        done(null)
    }
}
