// Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves: Fabric.with, which
// the app calls to start Crashlytics. It keeps the kits it was given and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
