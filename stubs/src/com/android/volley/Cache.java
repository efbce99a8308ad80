// Stand-in for Volley's Cache: only its Entry type, as built by HttpHeaderParser; nothing is cached.
package com.android.volley;

import java.util.Map;

public final class Cache {

    private Cache() {
    }

    public static class Entry {
        public byte[] data;
        public Map<String, String> responseHeaders;
    }
}
