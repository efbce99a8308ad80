// Stand-in for the Appnext SDK's AppnextAd: never handed out (loads report no ads); getters answer empty.
package com.appnext.appnextsdk.API;

public class AppnextAd {
    public String getImageURL() {
        return "";
    }

    public String getAdTitle() {
        return "";
    }

    public String getStoreRating() {
        return "";
    }
}
