/*
 * Plain list entry that can also hold ad data; index and type start at 0.
 */
package dalrelia.manga.reader.model;

import com.facebook.ads.NativeAd;

public class ListItem {

    public int index = 0;
    public String link;
    public String folderImagePath;
    public int type = 0;

    public NativeAd fbNativeAd;
    public DumpNativeAdInfo dumpNativeAdInfo;
}
