// Stand-in for Glide's Priority under its shrunk-build name.
package c.c.a;

import com.bumptech.glide.Priority;

public enum j {
    HIGH(Priority.HIGH);

    public final Priority glide;

    j(Priority glide) {
        this.glide = glide;
    }
}
