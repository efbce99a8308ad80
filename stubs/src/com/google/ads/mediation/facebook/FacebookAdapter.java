// Stand-in for the AdMob Facebook mediation adapter: names the adapter class and builds its (unused) extras bundle.
package com.google.ads.mediation.facebook;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class FacebookAdapter implements MediationAdapter {
    public static class FacebookExtrasBundleBuilder {
        private boolean nativeAdChoicesIconExpandable;

        public FacebookExtrasBundleBuilder setNativeAdChoicesIconExpandable(boolean expandable) {
            nativeAdChoicesIconExpandable = expandable;
            return this;
        }

        public Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("nativeAdChoicesIconExpandable", nativeAdChoicesIconExpandable);
            return bundle;
        }
    }
}
