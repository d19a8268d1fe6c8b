/*
 * Drives search by picture. Constructing the helper shows a chooser at once. The camera choice
 * starts the capture when CAMERA is granted; otherwise it asks for the permission with
 * CAMERA_PERMISSION_REQUEST so the result can be matched. The gallery choice starts an image pick.
 * The picture from these activity results goes to uploadImage, which posts it as base64 JPEG and
 * waits for its hosted URL. searchByImage then asks for pages of similar products and hands them,
 * parsed by ProductParser, to the caller's ApiCallback.
 */
package app.core.feature;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import app.core.model.AppConstants;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ProductParser;

import com.qualaro.phulkari.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Search by image. Created from the home search bar's camera button, it offers the camera (after
 * the CAMERA permission, request 1234) or the gallery; the activity's result handlers upload the
 * picture and open the search results for the uploaded image's URL.
 */
public class ImageSearchHelper {

    static final int CAMERA_REQUEST = 1324;
    static final int GALLERY_REQUEST = 1;
    static final int CAMERA_PERMISSION_REQUEST = 1234;
    private static final long UPLOAD_TIMEOUT_MS = 30000;

    private final Activity activity;

    public ImageSearchHelper(Activity activity, Context context) {
        this.activity = activity;
        new AlertDialog.Builder(context)
                .setItems(new CharSequence[]{context.getString(R.string.image_search_camera),
                        context.getString(R.string.image_search_gallery)}, (dialog, which) -> {
                    // which is the index in the items array, so 0 is the camera and any other
                    // index the gallery.
                    if (which == 0) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                        }
                    } else {
                        // ACTION_PICK on the external images URI opens a picker limited to images;
                        // its result comes back under GALLERY_REQUEST.
                        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
                    }
                })
                .show();
    }

    public void openCamera() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
    }

    /**
     * Uploads the picture as base64 JPEG and returns its URL, or null when the upload fails. The
     * caller waits for the answer, so the request runs on a worker thread and is joined.
     */
    public String uploadImage(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality 85 of 100 trades size for detail; NO_WRAP below keeps the base64 free of
        // line breaks inside the JSON string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        final String image = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        // A one-element array lets the worker lambda store a result that this method reads after
        // join; it stays null on any failure.
        final String[] uploadedUrl = {null};
        Thread upload = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(AppConstants.BASE_API_URL + "/v1/image_search/upload?appid=" + AppConstants.APP_ID);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream body = connection.getOutputStream()) {
                    // The request body is {"image": "<base64>"} encoded as UTF-8.
                    body.write(new JSONObject().put("image", image).toString().getBytes("UTF-8"));
                }
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    // The delimiter \A makes the scanner return the whole stream as one token; an
                    // empty body gives "", which new JSONObject rejects, and the catch below then
                    // leaves the result null.
                    String response = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                    String imageUrl = new JSONObject(response).optString("url");
                    // optString gives "" when there is no url field, and that case is returned as
                    // null.
                    uploadedUrl[0] = imageUrl.length() > 0 ? imageUrl : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        upload.start();
        try {
            // Waits at most 30000 ms. If the answer is not in by then, the method returns what has
            // been set so far, null, and the thread is left to finish on its own.
            upload.join(UPLOAD_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code up the stack can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
        return uploadedUrl[0];
    }

    /**
     * One page of products that look like the image: the uploaded one, or else the image URL.
     */
    public static void searchByImage(int page, String uploadedImageUrl, String imageUrl, ApiCallback<List> callback) {
        try {
            // The uploaded URL takes precedence. If both are null, URLEncoder.encode throws, and
            // the catch below reports it through onError.
            String query = uploadedImageUrl != null ? uploadedImageUrl : imageUrl;
            String url = AppConstants.BASE_API_URL + "/v1/image_search?appid=" + AppConstants.APP_ID
                    + "&image_url=" + URLEncoder.encode(query, "UTF-8") + "&page=" + page;
            ApiClient.get(url, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Each success delivers one page, the list that ProductParser builds from the
                    // response.
                    callback.onSuccess(ProductParser.parseProducts(response));
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        } catch (Exception e) {
            // Failures before the request is sent go to the same onError as network errors, so
            // callers handle a single path.
            callback.onError(e.getMessage());
        }
    }
}
