// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.datacenter.livestream.LiveStreamSettings;

public interface ILiveStreamManager {
    void startStream(CommonCallbacks.CompletionCallback cb);
    void stopStream(CommonCallbacks.CompletionCallback cb);
    boolean isStreaming();
    void setLiveStreamSettings(LiveStreamSettings s);
    LiveStreamSettings getLiveStreamSettings();
    void setCameraIndex(ComponentIndexType index);
    ComponentIndexType getCameraIndex();
    int getLiveVideoBitrate();
}
