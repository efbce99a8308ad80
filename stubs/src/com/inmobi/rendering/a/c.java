// Stand-in for the InMobi SDK's click manager c: the static members the project's click-ping threads use; a queued click goes nowhere.
package com.inmobi.rendering.a;

final class c {
    static final class j {
        static int a;
    }

    static void access$8500(c owner, a click) {
    }
}
