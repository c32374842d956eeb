// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.datacenter.media;

import java.util.ArrayList;
import java.util.List;

public class MediaFileListData {
    private List<MediaFile> data = new ArrayList<>();
    public MediaFileListData() {}
    public void setData(List<MediaFile> d) { data = d; }
    public List<MediaFile> getData() { return data; }
}
