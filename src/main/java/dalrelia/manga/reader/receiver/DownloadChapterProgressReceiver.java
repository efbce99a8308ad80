/*
 * Forwards download progress broadcasts to one listener. For any intent with a non-null action, it
 * reads a serialized map under "info", keyed by Integer, and hands it to the listener set in the
 * constructor. The action string is not checked, and a null map or listener is dropped without
 * logging.
 */
package dalrelia.manga.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import dalrelia.manga.reader.listener.DownloadingChapterListener;
import dalrelia.manga.reader.model.DownloadInfo;

public class DownloadChapterProgressReceiver extends BroadcastReceiver {

    private DownloadingChapterListener downloadingChapterListener;

    public DownloadChapterProgressReceiver(DownloadingChapterListener downloadingChapterListener) {
        this.downloadingChapterListener = downloadingChapterListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // The cast is unchecked: the map's key and value types are not verified at runtime, so
            // a wrong element type only surfaces when the listener reads an entry.
            HashMap<Integer, DownloadInfo> downloadInfo = (HashMap<Integer, DownloadInfo>) intent.getSerializableExtra("info");
            if (downloadingChapterListener != null && downloadInfo != null) {
                downloadingChapterListener.onDownloadProgress(downloadInfo);
            }
        }
    }
}
