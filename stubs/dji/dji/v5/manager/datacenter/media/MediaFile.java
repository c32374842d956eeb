// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.media;

import android.graphics.Bitmap;
import dji.sdk.keyvalue.value.camera.DateTime;
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo;
import dji.sdk.keyvalue.value.camera.MediaFileType;
import dji.v5.common.callback.CommonCallbacks;
import java.nio.charset.StandardCharsets;

/** One file on the camera, made from the camera's new-file report; its bytes spell its own name, over and over to its size. */
public class MediaFile implements java.io.Serializable {
    private final GeneratedMediaFileInfo info;
    public MediaFile(GeneratedMediaFileInfo info) { this.info = info; }
    public int getFileIndex() { return info.getIndex() == null ? 0 : info.getIndex(); }
    public MediaFileType getFileType() { return info.getType(); }
    public String getFileName() { return String.format("DJI_%04d.%s", getFileIndex(), info.getType() == null ? "BIN" : info.getType().name()); }
    public long getFileSize() { return content().length; }
    public DateTime getDate() { return info.getCreateTime(); }
    /** The name's bytes, repeated to the file's reported size when the camera gave one. */
    private byte[] content() {
        byte[] name = getFileName().getBytes(StandardCharsets.US_ASCII);
        Integer size = info.getFileSize();
        if (size == null || size <= name.length) return name;
        byte[] all = new byte[size];
        for (int i = 0; i < size; i++) all[i] = name[i % name.length];
        return all;
    }
    public void pullThumbnailFromCamera(CommonCallbacks.CompletionCallbackWithParam<Bitmap> cb) {
        cb.onSuccess(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
    }
    public void pullOriginalMediaFileFromCamera(long offset, MediaFileDownloadListener l) {
        byte[] all = content();
        l.onStart();
        int step = all.length > 65536 ? 65536 : 4;
        for (int i = (int) offset; i < all.length; i += step) {
            int n = Math.min(step, all.length - i);
            byte[] chunk = new byte[n]; System.arraycopy(all, i, chunk, 0, n);
            l.onRealtimeDataUpdate(chunk, i);
            l.onProgress(all.length, i + n);
        }
        l.onFinish();
    }
}
