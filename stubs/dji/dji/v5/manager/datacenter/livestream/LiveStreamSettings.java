// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.livestream;

import dji.v5.manager.datacenter.livestream.settings.RtmpSettings;
import dji.v5.manager.datacenter.livestream.settings.RtspSettings;

public class LiveStreamSettings {
    private final LiveStreamType type; private final RtmpSettings rtmp; private final RtspSettings rtsp;
    LiveStreamSettings(Builder b) { type = b.type; rtmp = b.rtmp; rtsp = b.rtsp; }
    public LiveStreamType getLiveStreamType() { return type; }
    public RtmpSettings getRtmpSettings() { return rtmp; }
    public RtspSettings getRtspSettings() { return rtsp; }
    public static class Builder {
        LiveStreamType type; RtmpSettings rtmp; RtspSettings rtsp;
        public Builder() {}
        public Builder setLiveStreamType(LiveStreamType t) { type = t; return this; }
        public Builder setRtmpSettings(RtmpSettings s) { rtmp = s; return this; }
        public Builder setRtspSettings(RtspSettings s) { rtsp = s; return this; }
        public LiveStreamSettings build() { return new LiveStreamSettings(this); }
    }
}
