package app.media.loader;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point of image loading: a Glide request manager bound to the given screen (an activity
 * passed as a Context is recognised as one).
 */
public final class ImageRequestManager {

    private ImageRequestManager() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }
}
