/*
 * Follows image search from the camera button in home's search bar. A source dialog comes first,
 * then a camera capture or a gallery pick, an upload of the picture to StandInServer and the
 * search results screen for it. Each test first calls chooseSource, which starts the server, loads
 * the config, turns image search on, opens home and picks a source in the dialog. Each test then
 * clears the recorded started activities after the capture or pick intent, so the results screen
 * is the next one taken.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import app.core.model.FeatureFlags;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Home with image search on, the camera button tapped and the source chosen in its dialog. */
    private static HomeActivity chooseSource(int item) throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        FeatureFlags.imageSearchEnabled = true;
        HomeActivity home = ContentSteps.openHome();
        // The camera icon sits inside the search bar layout, so it is looked up inside that view.
        home.findViewById(R.id.home_search_bar).findViewById(R.id.cam).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is the camera and position 1 the gallery, as the two tests show.
        sources.getListView().performItemClick(null, item, item);
        return home;
    }

    private static Bitmap picture(int color) {
        // One flat colour fills all 24 by 24 pixels, so the colour is the only thing the picture
        // carries.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void cameraPictureIsUploadedAndTheProductsFoundForItAreListed() throws Exception {
        HomeActivity home = chooseSource(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The test sends back a grant for the camera permission. After it, home starts the capture
        // intent for a result.
        home.onRequestPermissionsResult(1234, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Clears the capture intent from the started list, so openNextStarted later returns the
        // results screen and not the camera.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // the colour of the embroidered kurta's picture, a little off
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.rgb(40, 200, 30))));

        Activity results = BehindGate.openNextStarted();
        assertTrue(results instanceof SearchResultsActivity);
        assertTrue(BehindGate.texts(results).toString(), BehindGate.waitFor(() -> BehindGate.shows(results, "Phulkari Embroidered Kurta")));
    }

    /**
     * The host's image decoder (Robolectric's legacy graphics; its native graphics has no Linux-Arm
     * build) reads neither the size nor the pixels of a picture behind a content Uri, so this
     * follows the gallery's answer up to the upload of a picture and the results screen for it.
     */
    @Test
    public void galleryPictureIsReadFromItsUriUploadedAndSearched() throws Exception {
        HomeActivity home = chooseSource(1);
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(24, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // The resolver's shadow serves these PNG bytes when the chosen Uri is opened, so the pick
        // has real image bytes behind it.
        shadowOf(home.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(png.toByteArray()));

        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));

        // The uploaded picture's URL is left in the static pendingQuery. Fetching it over HTTP and
        // decoding it with ImageIO shows the server holds a readable image.
        String uploaded = SearchResultsActivity.pendingQuery;
        assertTrue(uploaded, uploaded.startsWith("http://127.0.0.1:18080/uploads/"));
        assertTrue(ImageIO.read(new URL(uploaded)) != null);
        assertTrue(BehindGate.openNextStarted() instanceof SearchResultsActivity);
    }
}
