// Stand-in for the InMobi SDK's click a: the two constructors the project's click-ping threads call.
package com.inmobi.rendering.a;

import java.util.Map;

class a {
    a(String url, boolean flag, boolean inWebView, int retries) {
    }

    a(String url, Map params, boolean flag, int retries) {
    }
}
