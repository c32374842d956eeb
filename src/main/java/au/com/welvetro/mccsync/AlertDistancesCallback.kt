/*
 * Handles one step of a chain that reads one value per direction: each reply is stored under
 * dirs[i], then MsdkAircraft.alertDistancesNext is called with i + 1 to continue the chain.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class AlertDistancesCallback(
    private val out: LinkedHashMap<String, Double?>,
    private val dirs: List<String>,
    private val i: Int,
    private val done: (Map<String, Double?>) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<Double> {

    override fun onSuccess(t: Double?) {
        out[dirs[i]] = t
        aircraft.alertDistancesNext(dirs, out, i + 1, done)
    }

    /**
     * A failed direction leaves out unchanged for that key, but the chain still advances so one
     * error does not stall the rest.
     */
    override fun onFailure(error: IDJIError) {
        aircraft.alertDistancesNext(dirs, out, i + 1, done)
    }
}
