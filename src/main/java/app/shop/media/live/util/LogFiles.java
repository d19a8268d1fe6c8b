package app.shop.media.live.util;

import android.content.Context;

import java.io.File;

public class LogFiles {

    /**
     * The RTC engine's log file in the app's external files folder, or in its internal one when
     * no external storage is mounted.
     */
    public static String getLogFile(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        return new File(folder, "agora-rtc.log").getAbsolutePath();
    }
}
