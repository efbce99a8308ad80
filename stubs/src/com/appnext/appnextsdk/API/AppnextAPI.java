// Stand-in for the Appnext SDK's AppnextAPI: loadAds() reports no ads through the listener on the main thread.
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AppnextAPI {
    private AppnextAdListener adListener;

    public AppnextAPI(Context context, String placementId) {
    }

    public void setAdListener(AppnextAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the real SDK, this stub never fetches ads: each load posts the error "No Ads".
     */
    public void loadAds(AppnextAdRequest request) {
        final AppnextAdListener listener = adListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError("No Ads");
            }
        });
    }

    public void adImpression(AppnextAd ad) {
    }

    public void adClicked(AppnextAd ad) {
    }

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }
}
