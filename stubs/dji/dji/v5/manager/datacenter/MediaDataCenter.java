// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo;
import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.KeyManager;
import dji.v5.manager.datacenter.livestream.LiveStreamSettings;
import dji.v5.manager.datacenter.livestream.LiveStreamType;
import dji.v5.manager.datacenter.media.*;
import dji.v5.manager.interfaces.*;
import java.util.ArrayList;
import java.util.List;

/** The camera's files and the live stream of the one aircraft. */
public class MediaDataCenter implements IMediaDataCenter {
    private static final MediaDataCenter INSTANCE = new MediaDataCenter();
    public static IMediaDataCenter getInstance() { return INSTANCE; }
    /** The stand-in's own handle (not in the SDK): KeyManager files each new media file here. */
    public static MediaDataCenter standIn() { return INSTANCE; }

    public final List<GeneratedMediaFileInfo> media = new ArrayList<>();

    /** Whether the one aircraft is connected (stand-in handle, not in the SDK). */
    public boolean aircraftConnected() { return connected(); }
    static boolean connected() { return Boolean.TRUE.equals(KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyConnection))); }

    private final IMediaManager mediaManager = new IMediaManager() {
        boolean enabled;
        final MediaFileListData list = new MediaFileListData();
        public void enable(CommonCallbacks.CompletionCallback cb) {
            if (!connected()) { cb.onFailure(new StandInError("NOT_CONNECTED", "The aircraft isn't connected.")); return; }
            enabled = true; cb.onSuccess();
        }
        public void disable(CommonCallbacks.CompletionCallback cb) { enabled = false; cb.onSuccess(); }
        // The param's count is ignored: every entry of media becomes a file, and the list is
        // replaced before onSuccess without reading the camera, whose storage the SDK pulls the
        // list from.
        public void pullMediaFileListFromCamera(PullMediaFileListParam p, CommonCallbacks.CompletionCallback cb) {
            if (!enabled) { cb.onFailure(new StandInError("NOT_ENABLED", "The camera's media mode isn't on.")); return; }
            List<MediaFile> files = new ArrayList<>();
            for (GeneratedMediaFileInfo g : media) files.add(new MediaFile(g));
            list.setData(files);
            cb.onSuccess();
        }
        public MediaFileListData getMediaFileListData() { return list; }
    };

    private final ILiveStreamManager live = new ILiveStreamManager() {
        LiveStreamSettings settings; ComponentIndexType camera = ComponentIndexType.LEFT_OR_MAIN; boolean streaming;
        public void startStream(CommonCallbacks.CompletionCallback cb) {
            if (!connected()) { cb.onFailure(new StandInError("NOT_CONNECTED", "The aircraft isn't connected.")); return; }
            if (settings == null || (settings.getLiveStreamType() == LiveStreamType.RTMP && settings.getRtmpSettings() == null)) {
                cb.onFailure(new StandInError("INVALID_PARAM", "No live stream settings.")); return;
            }
            streaming = true; cb.onSuccess();
        }
        public void stopStream(CommonCallbacks.CompletionCallback cb) { streaming = false; cb.onSuccess(); }
        public boolean isStreaming() { return streaming; }
        public void setLiveStreamSettings(LiveStreamSettings s) { settings = s; }
        public LiveStreamSettings getLiveStreamSettings() { return settings; }
        public void setCameraIndex(ComponentIndexType index) { camera = index; }
        public ComponentIndexType getCameraIndex() { return camera; }
        // A fixed 4,000,000 while streaming and 0 otherwise, where the SDK reports the stream's
        // measured bitrate.
        public int getLiveVideoBitrate() { return streaming ? 4_000_000 : 0; }
    };

    public IMediaManager getMediaManager() { return mediaManager; }
    public ILiveStreamManager getLiveStreamManager() { return live; }

    /** The surfaces the video is drawn on, and the camera each shows. */
    public final java.util.Map<android.view.Surface, ComponentIndexType> surfaces = new java.util.LinkedHashMap<>();
    private final dji.v5.manager.interfaces.ICameraStreamManager stream = new dji.v5.manager.interfaces.ICameraStreamManager() {
        // Width, height and scale are ignored and no video is drawn: the surface is only recorded
        // against its camera, where the SDK renders the camera's video into it.
        public void putCameraStreamSurface(ComponentIndexType index, android.view.Surface surface, int width, int height, ScaleType scale) { surfaces.put(surface, index); }
        public void removeCameraStreamSurface(android.view.Surface surface) { surfaces.remove(surface); }
    };
    public dji.v5.manager.interfaces.ICameraStreamManager getCameraStreamManager() { return stream; }
}
