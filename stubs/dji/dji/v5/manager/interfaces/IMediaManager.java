// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.datacenter.media.MediaFileListData;
import dji.v5.manager.datacenter.media.PullMediaFileListParam;

public interface IMediaManager {
    void pullMediaFileListFromCamera(PullMediaFileListParam param, CommonCallbacks.CompletionCallback cb);
    MediaFileListData getMediaFileListData();
    void enable(CommonCallbacks.CompletionCallback cb);
    void disable(CommonCallbacks.CompletionCallback cb);
}
