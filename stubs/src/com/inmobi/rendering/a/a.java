// Stand-in for the InMobi SDK's click a: holds the click URL in b, as the project's click-ping threads read it.
package com.inmobi.rendering.a;

import java.util.Map;

class a {
    final String b;

    a(String url, boolean flag, boolean inWebView, int retries) {
        b = url;
    }

    a(String url, Map params, boolean flag, int retries) {
        b = url;
    }
}
