/*
 * Keeps the latest LTE dongle lists on MsdkAircraft. Aircraft-side updates go to lteAir and
 * remote-controller updates go to lteRc, each replacing the last list.
 */
package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.airlink.WlmDongleInfo
import dji.v5.manager.aircraft.lte.LTEDongleInfoListener

class LteDongleInfoListener(
    private val aircraft: MsdkAircraft
) : LTEDongleInfoListener {

    override fun onLTEAircraftDongleInfoUpdate(l: MutableList<WlmDongleInfo>) {
        aircraft.lteAir = l
    }

    override fun onLTERemoteControllerDongleInfoUpdate(l: MutableList<WlmDongleInfo>) {
        aircraft.lteRc = l
    }
}
