// Stand-in for BigImageViewer's BigImageView: shows a file or http image fetched and decoded through Glide.
package com.github.piasy.biv.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.loader.ImageLoader;

import java.io.File;

public class BigImageView extends SubsamplingScaleImageView {

    /** Cap on the decode size, which is otherwise the screen width. */
    private static final int MAX_SIDE = 4096;

    private ImageLoader.Callback callback;
    private SimpleTarget<File> fileTarget;
    private SimpleTarget<Bitmap> bitmapTarget;

    public BigImageView(Context context) {
        super(context);
    }

    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageLoaderCallback(ImageLoader.Callback callback) {
        this.callback = callback;
    }

    /**
     * Shows a file Uri as is, or fetches an http Uri into Glide's disk cache first, then decodes
     * and shows it. The callback gets onStart, then onFinish followed by onSuccess or onFail.
     */
    public void showImage(Uri uri) {
        setImageDrawable(null);
        cancel();
        final ImageLoader.Callback cb = callback;
        if (cb != null) {
            cb.onStart();
        }
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            fail(cb, new IllegalArgumentException("No image uri"));
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (cb != null) {
                cb.onCacheHit(file);
            }
            decode(file, cb);
            return;
        }
        fileTarget = new SimpleTarget<File>() {
            @Override
            public void onResourceReady(File file, GlideAnimation<? super File> anim) {
                if (fileTarget == this) {
                    if (cb != null) {
                        cb.onCacheMiss(file);
                        // Progress is reported only once, as 100, after the download ends, whereas
                        // BigImageViewer's loaders can report intermediate progress.
                        cb.onProgress(100);
                    }
                    decode(file, cb);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (fileTarget == this) {
                    fail(cb, e);
                }
            }
        };
        Glide.with(getContext().getApplicationContext()).load(uri).downloadOnly(fileTarget);
    }

    /** Decodes the file off the main thread, sampled down towards the screen width. */
    private void decode(final File file, final ImageLoader.Callback cb) {
        // Unlike BigImageViewer, which hands the file to SubsamplingScaleImageView for tiled
        // full-resolution display, this stub decodes one bitmap no larger than the screen width,
        // capped at 4096 px.
        int side = Math.min(MAX_SIDE, Math.max(getResources().getDisplayMetrics().widthPixels, 1));
        bitmapTarget = new SimpleTarget<Bitmap>(side, side) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                if (bitmapTarget == this) {
                    setImageBitmap(bitmap);
                    if (cb != null) {
                        cb.onFinish();
                        cb.onSuccess(file);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (bitmapTarget == this) {
                    fail(cb, e);
                }
            }
        };
        Glide.with(getContext().getApplicationContext()).load(file).asBitmap().into(bitmapTarget);
    }

    private void fail(ImageLoader.Callback cb, Exception e) {
        if (cb != null) {
            cb.onFinish();
            cb.onFail(e != null ? e : new Exception("Image load failed"));
        }
    }

    private void cancel() {
        if (fileTarget != null) {
            Glide.clear(fileTarget);
            fileTarget = null;
        }
        if (bitmapTarget != null) {
            Glide.clear(bitmapTarget);
            bitmapTarget = null;
        }
    }
}
