/*
 * Runs on its own thread: it passes a new h and null to com.inmobi.commons.core.configs.b.a().a.
 * Only if that h's f is then false does it build an a from clickUrl, params, flag and c.j.a plus
 * one, and hand it with owner to c.access$8500.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

/** Pings a click with extra parameters over HTTP on a background thread. */
final class ClickPingParamsThread extends Thread {
    final c owner;

    final String clickUrl;
    final Map params;
    final boolean flag;

    ClickPingParamsThread(c owner, String clickUrl, Map params) {
        super();
        this.owner = owner;

        this.clickUrl = clickUrl;
        this.params = params;
        // flag is always true for this class.
        flag = true;
    }

    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if(!config.f) {
                a click = new a(clickUrl, params, flag, c.j.a + 1);
                c.access$8500(owner,click);
            }
        } catch(Exception e) {
            com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b(e));
        }
    }
}
