// Stand-in for the Facebook SDK's AccessToken: the in-memory current token that the stand-in login sets.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Held only in memory here, while the Facebook SDK also saves the current token to shared
     * preferences.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
