// Stand-in for the AdinCube SDK's NativeAdViewBinderEventListener: the callbacks the app implements.
package com.adincube.sdk.nativead;

import android.view.ViewGroup;

public interface NativeAdViewBinderEventListener {
    void onAdLoaded(ViewGroup nativeAdView);

    void onLoadError(ViewGroup nativeAdView, String errorCode);

    void onAdClicked(ViewGroup nativeAdView);
}
