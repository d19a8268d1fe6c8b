// Stand-in for the QR scan starter (zxing-android-embedded's IntentIntegrator) under its shrunk-build
// name: hands on to IntentIntegrator of zxing-android-embedded 3.6.0.
package c.d.b.z.a;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class a_2 {

    private final IntentIntegrator integrator;

    public a_2(Activity activity) {
        integrator = new IntentIntegrator(activity);
    }

    /** setPrompt */
    public a_2 a(String prompt) {
        integrator.setPrompt(prompt);
        return this;
    }

    /** setOrientationLocked */
    public a_2 a(boolean locked) {
        integrator.setOrientationLocked(locked);
        return this;
    }

    /** initiateScan */
    public void d() {
        integrator.initiateScan();
    }

    /** parseActivityResult: null when the result is not a scan's */
    public static b_2 a(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        return result == null ? null : new b_2(result);
    }
}
