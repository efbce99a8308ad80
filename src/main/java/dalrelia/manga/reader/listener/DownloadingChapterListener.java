/*
 * Single callback receiving a HashMap from Integer keys to DownloadInfo entries.
 */
package dalrelia.manga.reader.listener;

import java.util.HashMap;

import dalrelia.manga.reader.model.DownloadInfo;

public interface DownloadingChapterListener {

    void onDownloadProgress(HashMap<Integer, DownloadInfo> listProgress);
}
