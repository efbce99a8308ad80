// Stand-in for BigImageViewer's ImageLoader: only its Callback, through which BigImageView reports a load.
package com.github.piasy.biv.loader;

import java.io.File;

public interface ImageLoader {

    /** Load events of BigImageView.showImage, called on the main thread. */
    interface Callback {
        void onCacheHit(File image);

        void onCacheMiss(File image);

        void onStart();

        void onProgress(int progress);

        void onFinish();

        void onSuccess(File image);

        void onFail(Exception error);
    }
}
