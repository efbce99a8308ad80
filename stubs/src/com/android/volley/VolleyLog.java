// Stand-in for Volley's VolleyLog: writes to the Android log under the tag "Volley".
package com.android.volley;

import android.util.Log;

import java.util.Locale;

public class VolleyLog {

    private VolleyLog() {
    }

    public static void wtf(String format, Object... args) {
        Log.wtf("Volley", String.format(Locale.US, format, args));
    }
}
