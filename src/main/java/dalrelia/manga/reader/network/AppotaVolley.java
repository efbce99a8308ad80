/*
 * Holds one app-wide Volley request queue and two image loaders in static fields, all created
 * together by init from a Context. init must run before any getter, since each getter throws
 * IllegalStateException while its field is still null. The cached loader's size is derived from
 * the device's per-app memory class.
 */
package dalrelia.manga.reader.network;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class AppotaVolley {

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    private static ImageLoader mImageLoaderNoCache;
    private static int cacheSize;

    private AppotaVolley() {

    }

    public static void init(Context context) {

        // A null stack lets Volley pick its default HTTP stack.
        mRequestQueue = Volley.newRequestQueue(context, null);

        ActivityManager am = ((ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE));
        int memClass = am.getMemoryClass();
        // One sixteenth of the memory class in bytes: a 64 MB class gives 1024*1024*64/16 =
        // 4194304, and the cached loader receives twice that, 8388608.
        cacheSize = 1024 * 1024 * memClass / 16;

        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize * 2));
        mImageLoaderNoCache = new ImageLoader(mRequestQueue, new BitmapLruCache(100));
    }

    public static int getCacheSize() {
        return cacheSize;
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoader getImageLoader() {
        if (mImageLoader != null)
            return mImageLoader;
        else
            throw new IllegalStateException("ImageLoader not initialized");
    }

    public static ImageLoader getImageLoaderNoCache() {
        if (mImageLoaderNoCache != null)
            return mImageLoaderNoCache;
        else
            throw new IllegalStateException("ImageLoaderNoCache not initialized");
    }
}
