// Stand-in for the InMobi SDK's config h: a config whose flag f is false, so the project's click-ping threads go on.
package com.inmobi.commons.core.configs;

public class h {
    public boolean f;
}
