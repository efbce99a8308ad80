/*
 * Runs on its own thread: it passes a new h and null to com.inmobi.commons.core.configs.b.a().a.
 * Only if that h's f is then false does it build an a from clickUrl, flag, false and c.j.a plus
 * one for c.access$8500. Exceptions end run quietly.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

/** Pings a click over HTTP on a background thread. */
public final class ClickPingThread extends Thread {
    final c owner;

    final String clickUrl;
    final boolean flag;

    public ClickPingThread(c owner,String clickUrl, boolean flag) {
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
                a click = new a(clickUrl, flag, false, c.j.a + 1);
                c.access$8500(owner,click);
            }
        } catch(Exception e) {
        }
    }
}
