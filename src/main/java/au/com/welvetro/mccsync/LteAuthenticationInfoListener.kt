/*
 * Stores each LTE authentication update on MsdkAircraft.lteAuth, replacing the previous value,
 * even with null.
 */
package au.com.welvetro.mccsync

import dji.v5.manager.aircraft.lte.LTEAuthenticationInfo
import dji.v5.manager.aircraft.lte.LTEAuthenticationInfoListener

class LteAuthenticationInfoListener(
    private val aircraft: MsdkAircraft
) : LTEAuthenticationInfoListener {

    override fun onLTEAuthenticationInfoUpdate(i: LTEAuthenticationInfo?) {
        aircraft.lteAuth = i
    }
}
