// Stand-in for Fabric (not served on Maven Central), which starts the Crashlytics kit; the
// Crashlytics stand-in needs no start.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", kits.length + " kit(s)");
    }
}
