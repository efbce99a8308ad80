package dalrelia.manga.reader.listener;

/**
 * Reports progress as a percent, then either an error or completion with the file length.
 */
public interface DownloadSourceListener {

    void onDownLoadProgress(int percent);

    void onDownloadError();

    void onDownloadComplete(int fileLength);
}
