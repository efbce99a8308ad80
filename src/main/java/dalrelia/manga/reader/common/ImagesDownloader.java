/*
 * Downloads a list of image URLs into one folder on a background thread, reporting progress and a
 * final success flag to an optional listener. download() stores the folder and DownloadInfo on the
 * instance and starts a DownloadThread. That thread runs internalDownload, which streams each URL
 * to a file named after the URL's last path segment. While reading, it polls ObserverManager's
 * removed and paused story sets; either one ends the whole batch without onComplete. The static
 * writeToDisk instead hands a single URL to Android's DownloadManager.
 */
package dalrelia.manga.reader.common;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import dalrelia.manga.reader.ObserverManager;
import dalrelia.manga.reader.model.DownloadInfo;

/**
 * Use to download all parts
 */
public class ImagesDownloader {

    /**
     * Every DownloadThread constructor replaces this, so it holds the list object passed to the
     * most recent download() call, not a copy.
     */
    private ArrayList<String> urlsInProgress = new ArrayList<>();

    private final String TAG = getClass().getSimpleName();

    private OnImageLoaderListener imageLoaderListener;
    private OnRestoreCallbackDownloadListener onRestoreCallbackDownloadListener;

    private DownloadInfo downloadInfo;

    /**
     * Default folder under external storage; download() overwrites it with its path argument.
     */
    private String PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + File.separator + "DalreLia";

    public ImagesDownloader(@Nullable OnImageLoaderListener imageLoaderListener) {
        this.imageLoaderListener = imageLoaderListener;
    }

    /**
     * Each call starts a new thread, which keeps its own PATH, downloadInfo and urls, so
     * overlapping calls on this one instance do not share that state.
     */
    public void download(DownloadInfo downloadInfo, String path, final ArrayList<String> urls) {
        // Assign both fields before building the thread, because the thread copies them in its
        // field initializers, which run during construction on the caller's thread.
        this.PATH = path;
        this.downloadInfo = downloadInfo;
        DownloadThread t = new DownloadThread(urls);
        t.start();
    }

    /**
     * The field is read each time a pause interrupts a read, so it can be set or replaced while a
     * batch is running.
     */
    public void setOnRestoreCallbackDownloadListener(OnRestoreCallbackDownloadListener onRestoreCallbackDownloadListener) {
        this.onRestoreCallbackDownloadListener = onRestoreCallbackDownloadListener;
    }

    /**
     * Downloading image from url list, write to storage
     *
     */
    private class DownloadThread extends Thread {
        private final DownloadInfo info = downloadInfo;
        private final String path = PATH;
        private final ArrayList<String> urls;

        public DownloadThread(ArrayList<String> images) {
            urlsInProgress = images;
            urls = images;
        }

        @Override
        public void run() {
            internalDownload(info, path, urls);
        }
    }


    public ArrayList<String> getUrlsInProgress() {
        return urlsInProgress;
    }

    /**
     * Runs on the DownloadThread, so the listener callbacks arrive off the caller's thread. Images
     * are fetched in list order. A failure on one image is counted and the loop moves on, while a
     * removed or paused story ends the batch.
     */
    private void internalDownload(DownloadInfo downloadInfo, String PATH, ArrayList<String> urlsInProgress) {
        int count;
        // the part counts as successful when fewer than half of its images fail
        int errorCount = 0;
        boolean isDisruptDownload = false;
        File dir = new File(PATH);
        Log.i(TAG, "internalDownload:" + PATH);
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            Log.i(TAG, "Create folder path with result:" + result);
        } else {
            Log.i(TAG, "Path exist");
        }
        for (int i = 0; i < urlsInProgress.size(); i++) {
            byte[] data = new byte[8192];
            String url = urlsInProgress.get(i);
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            Log.d(TAG, "starting download");
            // Each URL must contain a '/'. The substring keeps that slash, so ".../a/001.jpg" maps
            // to PATH + "/001.jpg". If there is no slash, lastIndexOf gives -1 and substring
            // throws outside the try, which ends the thread without onComplete.
            String pathImage = PATH + url.substring(url.lastIndexOf("/"),
                    url.length());
            File file = new File(pathImage);

            // Progress is sent before each image as i*100/size, except that the first image
            // reports as if it were already done. With 4 URLs the values are 25, 25, 50 and 75;
            // 100 is never sent, so the end is signalled only by onComplete.
            if (imageLoaderListener != null) {
                if (i != 0) {
                    imageLoaderListener.onProgressChange(downloadInfo, i * 100 / urlsInProgress.size());
                } else {
                    imageLoaderListener.onProgressChange(downloadInfo, (i + 1) * 100 / urlsInProgress.size());
                }
            }
            try {
                URL finalUrl = new URL(url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(finalUrl.openConnection());
                connection.connect();
                // HttpURLConnection returns -1 when no length is sent, and a non-positive length
                // still falls through to the streaming code below.
                int lengthOfFile = connection.getContentLength();
                if (lengthOfFile <= 0) {
                    ImageError error = new ImageError("Invalid content length. The URL is probably not pointing to a file");
                    error.setErrorCode(ImageError.ERROR_INVALID_FILE);
                } else if (file.exists() && file.length() == lengthOfFile) {
                    // skip if file exist && same size
                    Log.v(TAG, "Skip download since image exists & same size! " + lengthOfFile);
                    // An existing file of the same size counts as finished and not as an error.
                    // The continue still runs the finally block, which disconnects.
                    continue;
                }

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(connection.getInputStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream(pathImage);
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // These checks run only after a chunk has been read, so a stop is noticed once
                    // the next image starts streaming. Removal is tested first, so a removed story
                    // never fires the restore callback.
                    if (ObserverManager.removedStories.contains(downloadInfo.storyId)) {
                        isDisruptDownload = true;
                        break;
                    }
                    // A pause leaves the read loop too, after one restore callback; the cut image
                    // is fetched again when the chapter resumes, its size no longer matching.
                    if (ObserverManager.pausedStories.contains(downloadInfo.storyId)) {
                        isDisruptDownload = true;
                        // Notify the pause
                        if (onRestoreCallbackDownloadListener != null) {
                            Log.i(TAG, "Call back restore download");
                            onRestoreCallbackDownloadListener.onRestoreDownload(downloadInfo);
                        } else {
                            Log.i(TAG, "Has no callback restore download");
                        }
                        break;
                    }
                    total += count;
                    output.write(data, 0, count);
                }

                if(isDisruptDownload){
                    //Don't call complete if disrupt download
                    Log.i(TAG, "DisruptDownload..");
                    // This leaves the for-loop entirely, and the finally block still closes the
                    // connection and the partly written file.
                    break;
                }
            } catch (Throwable e) {
                // Any failure, such as a bad URL, a connection error or a write error, counts once
                // and the loop continues with the next URL.
                errorCount++;
                e.printStackTrace();
            } finally {
                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With 10 URLs, 4 failures give 8 < 10, so success is true, and 5 failures give 10 < 10,
        // so it is false. An empty list gives 0 < 0 and reports false.
        if (imageLoaderListener != null && !isDisruptDownload) {
            //Don't call complete if disrupt download
            imageLoaderListener.onComplete(downloadInfo, errorCount * 2 < urlsInProgress.size());
        }
        System.gc();

    }

    /**
     * Lets the system DownloadManager fetch one URL, with a completion notification, to the
     * Pictures-relative path dir plus the URL's last segment. Because the parts are simply joined,
     * "imgs" and "001.jpg" give "imgs001.jpg", so dir needs its own trailing separator.
     */
    private static void writeToDisk(Context context, @NonNull String url, @NonNull String dir) {
        final Uri src = Uri.parse(url);
        final String uriStr = src.getLastPathSegment();
        final String path = dir + uriStr;

        DownloadManager dm = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(src);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDescription(url);
        request.allowScanningByMediaScanner();
        request.setDestinationUri(getDownloadDestination(path));
        dm.enqueue(request);
    }

    @NonNull
    private static Uri getDownloadDestination(String path) {
        // The path is resolved against the public Pictures directory, and mkdirs runs on the full
        // path, ignoring its result, before it becomes a file Uri.
        File picturesDirs = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File downloadDir = new File(picturesDirs, path);
        // Create file or folder if necessary
        downloadDir.mkdirs();
        return Uri.fromFile(downloadDir);
    }

    /**
     * Carries one of the ERROR_* codes. Until setErrorCode is called the code is 0, which equals
     * ERROR_INVALID_FILE.
     */
    public static final class ImageError extends Throwable {
        public static final int ERROR_GENERAL_EXCEPTION = -1;
        public static final int ERROR_INVALID_FILE = 0;
        public static final int ERROR_DECODE_FAILED = 1;
        public static final int ERROR_FILE_EXISTS = 2;
        public static final int ERROR_PERMISSION_DENIED = 3;
        public static final int ERROR_IS_DIRECTORY = 4;

        private int errorCode;

        public ImageError(@NonNull String message) {
            super(message);
        }

        /**
         * Copies the message, cause and stack trace of e, so e itself does not become the cause.
         */
        public ImageError(@NonNull Throwable e) {
            super(e.getMessage(), e.getCause());
            setStackTrace(e.getStackTrace());
        }

        public ImageError setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * onProgressChange and onComplete are called from internalDownload on the download thread.
     * onComplete is called at most once per batch and not at all when the batch is disrupted.
     */
    public interface OnImageLoaderListener {
        void onProgressChange(final DownloadInfo downloadInfo, int progress);

        void onComplete(final DownloadInfo downloadInfo, boolean success);

        void onError(final DownloadInfo downloadInfo, ImageError e);
    }

    public interface OnRestoreCallbackDownloadListener {
        void onRestoreDownload(final DownloadInfo downloadInfo);
    }
}
