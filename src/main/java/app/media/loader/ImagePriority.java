package app.media.loader;

import com.bumptech.glide.Priority;

/**
 * Load priority of an image request.
 */
public enum ImagePriority {
    HIGH(Priority.HIGH);

    public final Priority glidePriority;

    ImagePriority(Priority glidePriority) {
        this.glidePriority = glidePriority;
    }
}
