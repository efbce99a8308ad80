// Stand-in for the MoPub SDK's MoPubStaticNativeAdRenderer: registered by the app, never used since no native ad is ever shown.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
