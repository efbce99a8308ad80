/*
 * Serializable chapter record that can also hold two ad view references. The type and index fields
 * start at 0.
 */
package dalrelia.manga.reader.model;

import com.google.android.gms.ads.AdView;

import java.io.Serializable;

public class ChapterInfo implements Serializable {
    public int chapterId;
    public String chapterName;
    public String chapterLink;
    public String date;
    public com.facebook.ads.AdView adView;
    public AdView adMobView;
    public int type = 0;
    public int chapterNumber;
    public int index = 0;
}
