package au.com.welvetro.mccsync

import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.v5.manager.KeyManager

// Serial numbers of the aircraft, battery and controller.
// Reads KeyManager only; any failure yields "".
object MsdkSerials {
    fun read(): Serials {
        // The as? cast turns a null or non-String value into "", and surrounding whitespace is
        // trimmed.
        fun read(key: DJIKey<String>): String = try {
            (KeyManager.getInstance().getValue(key) as? String)?.trim().orEmpty()
        } catch (_: Throwable) { "" }
        // Each key is read on its own, so one failing read blanks only its own field.
        return Serials(
            aircraft = read(KeyTools.createKey(FlightControllerKey.KeySerialNumber)),
            battery = read(KeyTools.createKey(BatteryKey.KeySerialNumber)),
            controller = read(KeyTools.createKey(RemoteControllerKey.KeySerialNumber))
        )
    }

    // Discharge-cycle count of the battery; null when absent, negative or unreadable.
    fun cycles(): Int? = try {
        (KeyManager.getInstance().getValue(
            KeyTools.createKey(BatteryKey.KeyNumberOfDischarges)
        ) as? Number)?.toInt()?.takeIf { it >= 0 }
    } catch (_: Throwable) { null }

    /**
     * Fields are never null; a serial that could not be read is empty.
     */
    data class Serials(val aircraft: String, val battery: String, val controller: String)
}
