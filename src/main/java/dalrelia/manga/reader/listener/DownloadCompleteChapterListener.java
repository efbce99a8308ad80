/*
 * Two callbacks, onCompleteStory and onCompleteChapter, each receiving a DownloadInfo record.
 */
package dalrelia.manga.reader.listener;

import dalrelia.manga.reader.model.DownloadInfo;

public interface DownloadCompleteChapterListener {

    void onCompleteStory(DownloadInfo downloadInfo);

    void onCompleteChapter(DownloadInfo downloadInfo);
}
