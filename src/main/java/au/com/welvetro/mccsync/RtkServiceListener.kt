package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.rtk.network.INetworkServiceInfoListener

// Caches the network-RTK service state on the aircraft; UNKNOWN is stored as null.
class RtkServiceListener(private val aircraft: MsdkAircraft) : INetworkServiceInfoListener {
    override fun onServiceStateUpdate(s: RTKServiceState?) {
        // A null state clears the cache too; other names are stored as they come.
        aircraft.rtkService = s?.name?.takeIf { it != "UNKNOWN" }
    }

    /**
     * Errors leave the cached state unchanged.
     */
    override fun onErrorCodeUpdate(e: IDJIError?) {}
}
