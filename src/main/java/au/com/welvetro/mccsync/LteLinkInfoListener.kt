/*
 * Stores each LTE link update on MsdkAircraft.lteLink, overwriting the previous value, null
 * included.
 */
package au.com.welvetro.mccsync

import dji.v5.manager.aircraft.lte.LTELinkInfo
import dji.v5.manager.aircraft.lte.LTELinkInfoListener

class LteLinkInfoListener(
    private val aircraft: MsdkAircraft
) : LTELinkInfoListener {

    override fun onLTELinkInfoUpdate(i: LTELinkInfo?) {
        aircraft.lteLink = i
    }
}
