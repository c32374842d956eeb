// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.media;

import android.graphics.Bitmap;
import dji.sdk.keyvalue.value.camera.DateTime;
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo;
import dji.sdk.keyvalue.value.camera.MediaFileType;
import dji.v5.common.callback.CommonCallbacks;
import java.nio.charset.StandardCharsets;

/** One file on the camera, made from the camera's new-file report; its bytes spell its own name. */
public class MediaFile implements java.io.Serializable {
    private final GeneratedMediaFileInfo info;
    public MediaFile(GeneratedMediaFileInfo info) { this.info = info; }
    public int getFileIndex() { return info.getIndex() == null ? 0 : info.getIndex(); }
    public MediaFileType getFileType() { return info.getType(); }
    public String getFileName() { return String.format("DJI_%04d.%s", getFileIndex(), info.getType() == null ? "BIN" : info.getType().name()); }
    public long getFileSize() { return content().length; }
    public DateTime getDate() { return info.getCreateTime(); }
    private byte[] content() { return getFileName().getBytes(StandardCharsets.US_ASCII); }
    public void pullThumbnailFromCamera(CommonCallbacks.CompletionCallbackWithParam<Bitmap> cb) {
        cb.onSuccess(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
    }
    public void pullOriginalMediaFileFromCamera(long offset, MediaFileDownloadListener l) {
        byte[] all = content();
        l.onStart();
        for (int i = (int) offset; i < all.length; i += 4) {
            int n = Math.min(4, all.length - i);
            byte[] chunk = new byte[n]; System.arraycopy(all, i, chunk, 0, n);
            l.onRealtimeDataUpdate(chunk, i);
            l.onProgress(all.length, i + n);
        }
        l.onFinish();
    }
}
