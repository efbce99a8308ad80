// Stand-in for the InMobi SDK's error reporter c: reports go nowhere.
package com.inmobi.commons.core.d;

public class c {
    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public void a(b event) {
    }
}
