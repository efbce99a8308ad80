// Stand-in for the Digits SDK's Digits: there is no Digits session here, so logout() does nothing.
package com.digits.sdk.android;

public final class Digits {
    private Digits() {
    }

    public static void logout() {
    }
}
