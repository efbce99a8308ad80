// Stand-in for the Appnext SDK's AppnextAdRequest: the request the app builds; the stand-in loads need nothing from it.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {
    public AppnextAdRequest setCount(int count) {
        return this;
    }
}
