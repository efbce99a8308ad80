/*
 * Receives download broadcasts and routes them by action. An intent whose action is
 * "dl_remove_story" carries an int story id, which goes to the remove listener. Any other non-null
 * action carries a serialized DownloadInfo under "info", which goes to the chapter-complete
 * listener. Both listeners are fixed in the constructor and may be null; a missing listener or
 * missing payload only logs a warning.
 */
package dalrelia.manga.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dalrelia.manga.reader.listener.DownloadCompleteChapterListener;
import dalrelia.manga.reader.listener.RemoveDownloadStoryListener;
import dalrelia.manga.reader.model.DownloadInfo;

/**
 * Phương thức này dùng để khi 1 chap hoàn thành tải xong thì broadcast về để báo cho các View liên quan load về màn hình
 */
public class DownloadChapterCompleteReceiver extends BroadcastReceiver {

    private DownloadCompleteChapterListener downloadCompleteChapterListener;
    private RemoveDownloadStoryListener removeDownloadStoryListener;

    public DownloadChapterCompleteReceiver(DownloadCompleteChapterListener downloadCompleteChapterListener, RemoveDownloadStoryListener removeDownloadStoryListener) {
        this.downloadCompleteChapterListener = downloadCompleteChapterListener;
        this.removeDownloadStoryListener = removeDownloadStoryListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("dl_remove_story")) {
                // -1 is the default when the extra is absent, so it also serves as the invalid
                // marker checked below, and an id of -1 is never forwarded.
                int storyId = intent.getIntExtra("storyId", -1);
                Log.i("Listener", "Remove download action received. Story id:" + storyId);
                if (removeDownloadStoryListener != null && storyId != -1) {
                    removeDownloadStoryListener.onRemoveStory(storyId);
                } else {
                    Log.w("Listener", "story id invalid or no listener");
                }

            } else {
                // The cast throws ClassCastException if "info" holds another Serializable type; a
                // null result falls to the warning branch.
                DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("info");
                if (downloadCompleteChapterListener != null && downloadInfo != null) {
                    downloadCompleteChapterListener.onCompleteChapter(downloadInfo);
                } else {
                    Log.w("Listener", "Data null or no listener");
                }
            }
        }
    }
}
