/*
 * Plain, non-serializable progress record for one story and chapter; isDownloading starts false.
 */
package dalrelia.manga.reader.model;

public class DownloadProgressItem {

    public int storyId;
    public int downloadedPercent;

    public String storyName;
    public String storyImage;

    public String chapterTitle;
    public int chapterId;

    public boolean isDownloading = false;
}
