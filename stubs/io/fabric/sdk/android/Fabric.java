package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (crash reporting service, not served by any registry). It keeps the
 * kits it is given and sends nothing anywhere.
 */
public class Fabric {

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
