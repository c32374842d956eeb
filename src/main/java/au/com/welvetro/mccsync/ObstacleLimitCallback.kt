package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// One row of the obstacle-avoidance limits read — store the value,
// then move to the next direction (also after a failure).
class ObstacleLimitCallback(
    private val got: Array<Double?>,
    private val index: Int,
    private val aircraft: MsdkAircraft,
    private val dirs: List<String>
) : CommonCallbacks.CompletionCallbackWithParam<Double> {
    override fun onSuccess(t: Double?) {
        got[index] = t
        MsdkAircraft.refreshObstacleLimitsNext(aircraft, got, dirs, index + 1)
    }

    /**
     * A failure leaves got[index] as it was and still advances, so one failed direction never
     * stalls the chain.
     */
    override fun onFailure(error: IDJIError) {
        MsdkAircraft.refreshObstacleLimitsNext(aircraft, got, dirs, index + 1)
    }
}
