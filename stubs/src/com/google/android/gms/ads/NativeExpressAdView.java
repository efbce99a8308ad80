// Stand-in for Google Mobile Ads' NativeExpressAdView: shows nothing; loads report no fill (see BaseAdView) and it is never loading.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always false, even right after loadAd; the SDK's is true while loading.
     */
    public boolean isLoading() {
        return false;
    }
}
