// Stand-in for the QR scan result (zxing-android-embedded's IntentResult) under its shrunk-build name.
package c.d.b.z.a;

import com.google.zxing.integration.android.IntentResult;

public class b_2 {

    private final IntentResult result;

    b_2(IntentResult result) {
        this.result = result;
    }

    /** getContents: the scanned text, null when the scan was cancelled */
    public String a() {
        return result.getContents();
    }
}
