/*
 * No kit is initialized, while the real call sets each kit up.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (not served here): starting crash reporting only logs which kits were
 * given; com.crashlytics.android.Crashlytics writes the reports to the log.
 */
public class Fabric {
    private static final Fabric instance = new Fabric();

    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        return instance;
    }
}
