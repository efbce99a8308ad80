/*
 * Serializable record of the download state of a story and one of its chapters. Every field starts
 * at 0 or null.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    public int totalChapter;
    public int storyId;

    public int chapterId;
    public String chapterTitle;

    public String storyName;
    public String storyImage;
    public int compledDownloadChapter;
    public int percentDownloaded;

}
