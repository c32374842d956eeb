// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.media;

import dji.v5.common.error.IDJIError;

public interface MediaFileDownloadListener {
    void onStart();
    void onProgress(long total, long current);
    void onRealtimeDataUpdate(byte[] data, long position);
    void onFinish();
    void onFailure(IDJIError error);
}
