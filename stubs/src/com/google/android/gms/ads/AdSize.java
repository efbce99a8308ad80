// Stand-in for Google Mobile Ads' AdSize: the sizes the app asks for (no ad is ever shown at any size).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public AdSize(int width, int height) {
    }
}
