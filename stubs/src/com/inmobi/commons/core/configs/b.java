// Stand-in for the InMobi SDK's config store b: loading a config leaves its defaults in place.
package com.inmobi.commons.core.configs;

public class b {
    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    public void a(h config, Object listener) {
    }
}
