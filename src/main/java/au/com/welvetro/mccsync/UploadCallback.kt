package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// A file upload — progress arrives in percent and is passed on as a 0..1 fraction.
class UploadCallback(
    private val progress: (Double) -> Unit,
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithProgress<Double> {
    /**
     * Example: 45.0 becomes 0.45. There is no clamping, so out-of-range percents pass through
     * scaled.
     */
    override fun onProgressUpdate(p: Double) { progress(p / 100.0) }
    override fun onSuccess() { done(null) }
    override fun onFailure(error: IDJIError) { done(aircraft.err(error)) }
}
