// Stand-in for the AdinCube SDK's AdinCubeBannerEventListener: the callbacks the app implements.
package com.adincube.sdk;

public interface AdinCubeBannerEventListener {
    void onAdLoaded(BannerView bannerView);

    void onLoadError(BannerView bannerView, String errorCode);

    void onAdShown(BannerView bannerView);

    void onError(BannerView bannerView, String errorCode);

    void onAdClicked(BannerView bannerView);
}
