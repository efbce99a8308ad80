// Stand-in for the AdinCube SDK's NativeAdViewBinder: get() gives an empty view and reports a load error (see AdinCube.Native.Binder).
package com.adincube.sdk.nativead;

import android.view.View;

public interface NativeAdViewBinder {
    View get(NativeAdViewBinderEventListener listener);
}
