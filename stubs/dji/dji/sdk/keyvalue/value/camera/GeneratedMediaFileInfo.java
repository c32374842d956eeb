// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

/**
 * Holds a media file's type, index, creation time and size; the three-argument constructor leaves
 * the size null until setFileSize is called.
 */
public class GeneratedMediaFileInfo {
    dji.sdk.keyvalue.value.camera.MediaFileType type;
    java.lang.Integer index;
    dji.sdk.keyvalue.value.camera.DateTime createTime;
    java.lang.Integer FileSize;
    public GeneratedMediaFileInfo() {}
    public GeneratedMediaFileInfo(dji.sdk.keyvalue.value.camera.MediaFileType type, java.lang.Integer index, dji.sdk.keyvalue.value.camera.DateTime createTime) { this.type = type; this.index = index; this.createTime = createTime; }
    public dji.sdk.keyvalue.value.camera.MediaFileType getType() { return type; }
    public void setType(dji.sdk.keyvalue.value.camera.MediaFileType v) { type = v; }
    public java.lang.Integer getIndex() { return index; }
    public void setIndex(java.lang.Integer v) { index = v; }
    public dji.sdk.keyvalue.value.camera.DateTime getCreateTime() { return createTime; }
    public void setCreateTime(dji.sdk.keyvalue.value.camera.DateTime v) { createTime = v; }
    public java.lang.Integer getFileSize() { return FileSize; }
    public void setFileSize(java.lang.Integer v) { FileSize = v; }
}
