/*
 * Runs under Robolectric with native graphics so the reached screen can really be drawn into a
 * bitmap. The single test method chooses between the launcher path and a named screen through the
 * screen system property, prints the activity and its texts, then writePng renders the window,
 * with any dialog on top, to a file. The StandInServer is stopped in finally, so a failure while
 * starting or drawing still frees it.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import standin.backend.StandInServer;

/**
 * The start (not a test; run it by name, see README): with the stand-in server up, the host
 * creates MyApplication and runs the launcher, SplashScreenActivity, or, given -Dscreen=Name,
 * loads the store config as the splash does and opens that screen. It prints the activity reached
 * and the texts on screen, and writes a PNG of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        try {
            // The default empty property selects the launcher path.
            String screen = System.getProperty("screen", "");
            Activity shown;
            if (screen.isEmpty()) {
                BehindGate.signPackage();
                shown = Robolectric.buildActivity(SplashScreenActivity.class,
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
                // The waitFor result is ignored: output is written even if no dialog came up.
                BehindGate.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            } else {
                BehindGate.loadConfig();
                MyApplication app = MyApplication.getInstance();
                // HomeActivity is opened through NavigationHelper; any other name is loaded as a
                // class in com.qualaro.robin.activity, and an unknown name makes Class.forName
                // throw ClassNotFoundException.
                if (screen.equals("HomeActivity")) {
                    NavigationHelper.openHome(app, false);
                } else {
                    // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
                    // application context, not from an activity.
                    app.startActivity(new Intent(app, Class.forName("com.qualaro.robin.activity." + screen))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                shown = BehindGate.openNextStarted();
            }
            System.out.println("Activity: " + shown.getClass().getName());
            for (String text : BehindGate.texts(shown)) {
                System.out.println("  " + text);
            }
            // The png system property overrides the default path target/screen.png.
            writePng(shown, System.getProperty("png", "target/screen.png"));
        } finally {
            StandInServer.stop();
        }
    }

    private static void writePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen: a 1080x1920 root with a 900x600 dialog shifts
            // the canvas by 90 and 660.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + path);
    }
}
