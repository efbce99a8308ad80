// Stand-in for the Facebook SDK's ProfileTracker: the stand-in login fetches no profile, so the current profile never changes and this never fires.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
