/*
 * Serializable download queue entry for one story. chapterIds maps Integer keys to strings, and
 * isPaused starts false.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.HashMap;

public class EnqueueDownload implements Serializable {

    public int storyId;
    public String storyName;
    public String storyImage;
    public int totalChap;
    public HashMap<Integer, String> chapterIds = new HashMap<>();
    public boolean isPaused = false;

    /**
     * Copies storyId, storyName, storyImage and isPaused. chapterIds goes into a new HashMap, so
     * changes to the clone's map do not affect this one.
     */
    public EnqueueDownload cloneObject() {
        EnqueueDownload clone = new EnqueueDownload();
        clone.storyId = this.storyId;
        clone.storyName = this.storyName;
        clone.chapterIds = new HashMap<>(this.chapterIds);
        clone.isPaused = this.isPaused;
        clone.storyImage = this.storyImage;
        return clone;
    }
}
