// Stand-in for Volley's toolbox.HttpHeaderParser: wraps a reply in a Cache.Entry (nothing is cached).
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

public class HttpHeaderParser {

    private HttpHeaderParser() {
    }

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        // Unlike Volley, no etag, expiry or serverDate is read from the headers.
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = response.headers;
        return entry;
    }
}
