// Stand-in for the InMobi SDK's error event b: wraps the exception the project reports.
package com.inmobi.commons.core.d;

public class b {
    final Exception a;

    public b(Exception e) {
        a = e;
    }
}
