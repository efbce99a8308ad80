// Stand-in for Volley's toolbox.Volley: builds the request queue.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    private static final int THREAD_POOL_SIZE = 4;

    private Volley() {
    }

    /** The code passes null for the stack; the only transport here is HttpURLConnection. */
    public static RequestQueue newRequestQueue(Context context, Object stack) {
        return new RequestQueue(THREAD_POOL_SIZE);
    }
}
