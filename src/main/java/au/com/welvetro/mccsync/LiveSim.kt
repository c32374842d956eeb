package au.com.welvetro.mccsync

import org.json.JSONObject

/**
 * Shapes a status payload for a simulated flight: only the keys in [KEEP]
 * stay, and the payload is tagged flying=false and simulator=true.
 */
object LiveSim {
    /** Keys a simulator payload keeps. */
    val KEEP = setOf(
        "front", "streaming", "encrypted", "model", "aircraft_sn",
        "battery", "sources", "source",
        "cam_switch", "cam_ack", "cam_result", "stream_cams", "stream_cam", "stream_dir", "cam_lock")

    /**
     * Return the payload to send. Off a simulator it is [p] unchanged; on one,
     * [p] itself is stripped and tagged.
     */
    fun strip(p: JSONObject, simulator: Boolean): JSONObject {
        if (!simulator) return p
        // Keys are copied to a list first, so removing from p does not disturb the iteration.
        for (k in p.keys().asSequence().toList()) if (k !in KEEP) p.remove(k)
        // The caller's object is changed in place. The tags are added after stripping, so they are
        // always present.
        return p.put("flying", false).put("simulator", true)
    }
}
