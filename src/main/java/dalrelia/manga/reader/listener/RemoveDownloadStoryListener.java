/*
 * Single callback that receives the int id of a story to remove.
 */
package dalrelia.manga.reader.listener;

public interface RemoveDownloadStoryListener {

    void onRemoveStory(int storyId);
}
