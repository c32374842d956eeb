/*
 * Builds RTSP live-stream settings from the given user, password and port, applies them to the
 * live-stream manager, selects the main camera and starts streaming. It runs as the completion of
 * an earlier step. The startStream result, or a thrown exception's class name, reaches done.
 */
package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamType
import dji.v5.manager.datacenter.livestream.settings.RtspSettings
import dji.v5.manager.interfaces.ILiveStreamManager

// Starts the RTSP stream once the previous step completes, whether it
// succeeded or failed.
class StartRtspCallback(
    private val lm: ILiveStreamManager,
    private val user: String,
    private val password: String,
    private val port: Int,
    private val aircraft: MsdkAircraft,
    private val done: (String?) -> Unit
) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() = go()
    /**
     * The earlier step's error is dropped and is never passed to done.
     */
    override fun onFailure(error: IDJIError) = go()

    fun go() {
        try {
            val settings = LiveStreamSettings.Builder()
                .setLiveStreamType(LiveStreamType.RTSP)
                .setRtspSettings(
                    RtspSettings.Builder()
                        .setUserName(user)
                        .setPassWord(password)
                        .setPort(port)
                        .build()
                ).build()
            // The settings and camera index are set first, and startStream is called last so it
            // starts with them in place.
            lm.setLiveStreamSettings(settings)
            // Stream the main camera.
            lm.setCameraIndex(ComponentIndexType.LEFT_OR_MAIN)
            lm.startStream(aircraft.done(done))
        } catch (t: Throwable) { done(t.javaClass.simpleName) }
    }
}
