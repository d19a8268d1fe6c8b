/*
 * Extends Glide's RequestOptions so that chained calls keep returning ImageOptions, and adds a
 * priority setter that takes an ImagePriority.
 */
package app.media.loader.request;

import android.support.annotation.NonNull;

import app.media.loader.ImagePriority;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide request options whose chained calls keep this type, plus the priority as an ImagePriority.
 */
public class ImageOptions extends RequestOptions {

    @Override
    public ImageOptions centerCrop() {
        // Each override casts the superclass result back to ImageOptions, so a chain such as new
        // ImageOptions().centerCrop().priority(ImagePriority.HIGH) can still reach the
        // ImagePriority overload.
        return (ImageOptions) super.centerCrop();
    }

    @Override
    public ImageOptions override(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }

    @Override
    public ImageOptions placeholder(int resourceId) {
        return (ImageOptions) super.placeholder(resourceId);
    }

    @Override
    public ImageOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (ImageOptions) super.diskCacheStrategy(strategy);
    }

    public ImageOptions priority(ImagePriority priority) {
        // The app's priority is turned into Glide's through the enum's glidePriority field.
        return (ImageOptions) super.priority(priority.glidePriority);
    }

    @Override
    public ImageOptions dontTransform() {
        return (ImageOptions) super.dontTransform();
    }

    @Override
    public ImageOptions dontAnimate() {
        return (ImageOptions) super.dontAnimate();
    }
}
