package au.com.welvetro.mccsync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure decisions for which camera the live stream should follow, and the live-camera
 * status reported in the portal payload.
 */
object StreamFollow {

    /** Target picture: the extra camera when it is shown big, otherwise "LEFT_OR_MAIN";
     *  null when the camera isn't shown big. */
    fun mainPicture(cameraBig: Boolean, extraBig: Boolean, extraCam: String?): String? =
        if (!cameraBig) null
        else if (extraBig && extraCam != null) extraCam
        else StreamCam.MAIN

    /** Camera to want: the main camera unless `main` is an available, not refused choice. */
    fun want(main: String?, choices: List<String>, refused: String?): String? {
        // No target picture means no wish, and ask() then returns null.
        if (main == null) return null
        // Falls back to the main camera when main isn't offered or was refused, e.g. main "FPV"
        // with choices lacking FPV gives "LEFT_OR_MAIN".
        return if (main == StreamCam.MAIN || main !in choices || main == refused) StreamCam.MAIN else main
    }
    // Ask only when connected, the goal is known and differs from the current camera.
    fun ask(want: String?, current: String, connected: Boolean): String? =
        if (connected && want != null && want != current) want else null

    /** Does this stream camera show the vision feed? VISION_ASSIST always; FPV only when
     *  there is no VISION_ASSIST camera and vision directions are configured. */
    fun isVision(cam: String?, extraCameras: List<String>, visionDirs: List<String>): Boolean =
        cam == "VISION_ASSIST" || cam == "FPV" && "VISION_ASSIST" !in extraCameras && visionDirs.isNotEmpty()

    /** Vision direction shown by a given stream camera; null for non-vision cams. */
    fun dir(streamCam: String, extraCameras: List<String>, visionDirs: List<String>, visionNow: String?): String? =
        if (isVision(streamCam, extraCameras, visionDirs))
            VideoSources.visionShown(visionNow, VideoSources.visionChoices(visionDirs), null) else null

    /**
     * Merge the live-camera status into a portal payload. The request state is always
     * written; the camera list and current camera only when the switch is on.
     */
    fun report(
        p: JSONObject, switchOn: Boolean, requestsOn: Boolean,
        choices: List<Pair<String, String>>, streamCam: String, dir: String?,
        ack: Long, result: String, locked: Boolean
    ): JSONObject {
        // Written even when the switch is off, so the payload always carries the ack and result of
        // the last request.
        p.put("cam_switch", requestsOn).put("cam_ack", ack).put("cam_result", result)
        if (!switchOn) return p
        p.put("stream_cams", JSONArray().apply {
            // One {id, label} object per choice, keeping the order given.
            choices.forEach { (id, label) -> put(JSONObject().put("id", id).put("label", label)) }
        }).put("stream_cam", streamCam)
        // Omitted when the direction is unresolved.
        if (dir != null) p.put("stream_dir", dir)
        // The lock is only reported while requests are on.
        if (requestsOn) p.put("cam_lock", locked)
        // The same object passed in, now modified.
        return p
    }

}
