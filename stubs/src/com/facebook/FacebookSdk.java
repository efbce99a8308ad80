// Stand-in for the Facebook SDK's FacebookSdk: the stand-ins log nothing, so clearing logging behaviours does nothing.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void clearLoggingBehaviors() {
    }
}
