package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

/** Pings a click over HTTP on a background thread. */
public final class ClickPingThread extends Thread {
    /**
     * The thread keeps no state beyond these fields, so each click needs its own instance.
     */
    final c owner;

    final String clickUrl;
    final boolean flag;

    public ClickPingThread(c c1,String s, boolean z) {
        super();
        owner = c1;

        this.clickUrl = s;
        flag = z;
    }

    /**
     * Loads config h first. The click is queued only when its flag f is false, otherwise the ping
     * is skipped. Any exception ends the thread without rethrowing.
     */
    public final void run() {
        try {
            h _lconfig = new h();
            com.inmobi.commons.core.configs.b.a().a(_lconfig, null);
            if(_lconfig.f==false) {
                // The third argument false marks this as an HTTP ping, unlike the WebView variant.
                a click = new a(clickUrl, flag, false, c.j.a + 1);
                String tag = c.a_4;
                (new StringBuilder("Received click (")).append(click.b).append(") for pinging over HTTP");
                c.access$8500(owner,click);
            }
        } catch(Exception e) {
            String tag = c.a_4;
            (new StringBuilder("SDK encountered unexpected error in pinging click; ")).append(e.getMessage());
        }
    }
}
