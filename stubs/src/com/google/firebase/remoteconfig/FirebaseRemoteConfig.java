// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: there is no config service and the app sets no defaults, so a fetch completes successfully with no values and every key reads as Remote Config's static default ("" / false).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>();
    }

    /**
     * Always false here: nothing fetched is ever activated.
     */
    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        return "";
    }

    public boolean getBoolean(String key) {
        return false;
    }
}
