// Stand-in for the AdinCube SDK's AdinCube: banner and native loads report a load error through the listener on the main thread; views show nothing.
package com.adincube.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.adincube.sdk.nativead.NativeAdViewBinder;
import com.adincube.sdk.nativead.NativeAdViewBinderEventListener;
import com.adincube.sdk.nativead.NativeAdViewBinding;

public final class AdinCube {
    private static final String NO_FILL = "No fill";

    private AdinCube() {
    }

    public static void setAppKey(String appKey) {
    }

    public static final class Banner {
        public enum Size {
            BANNER_320x50
        }

        public static BannerView createView(Context context, Size size) {
            return new BannerView(context);
        }

        public static void setEventListener(BannerView bannerView, AdinCubeBannerEventListener listener) {
            bannerView.listener = listener;
        }

        /**
         * Unlike the real SDK, which requests an ad over the network, this stub never loads one.
         * Each load posts a "No fill" load error to the main thread, and a banner with no listener
         * gets no callback at all.
         */
        public static void load(final BannerView bannerView) {
            final AdinCubeBannerEventListener listener = bannerView.listener;
            if (listener == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadError(bannerView, NO_FILL);
                }
            });
        }
    }

    public static final class Native {
        public static final class Binder {
            public static NativeAdViewBinder create(final Context context, NativeAdViewBinding binding) {
                return new NativeAdViewBinder() {
                    @Override
                    public View get(final NativeAdViewBinderEventListener listener) {
                        final FrameLayout view = new FrameLayout(context);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadError(view, NO_FILL);
                            }
                        });
                        return view;
                    }
                };
            }
        }
    }
}
