/*
 * Serializable download summary for one story. The downloaded and downloading chapter counts start
 * at 0.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

public class DownloadItem implements Serializable {

    public int storyId;
    public int totalChapters;
    public int downloadedChapters = 0;
    public int downloadingChapters = 0;

    public String storyName;
    public String storyImage;
    public int status;
}
