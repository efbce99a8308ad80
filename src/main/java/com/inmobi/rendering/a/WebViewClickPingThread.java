/*
 * Runs on its own thread: it passes a new h and null to com.inmobi.commons.core.configs.b.a().a.
 * Only if that h's f is then false does it build an a from clickUrl, flag, true and c.j.a plus one
 * for c.access$8500. ClickPingThread passes false in that third argument.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

/** Pings a click in a WebView on a background thread. */
public final class WebViewClickPingThread extends Thread {
    final c owner;

    final String clickUrl;
    final boolean flag;

    public WebViewClickPingThread(c owner,String clickUrl, boolean flag) {
        super();
        this.owner = owner;

        this.clickUrl = clickUrl;
        this.flag = flag;
    }

    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if(!config.f) {
                a click = new a(clickUrl, flag, true, c.j.a + 1);
                c.access$8500(owner,click);
            }
        } catch(Exception e) {
        }
    }
}
