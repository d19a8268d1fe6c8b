// Stand-in for Glide's TransitionOptions under its shrunk-build name.
package c.c.a;

import com.bumptech.glide.TransitionOptions;

public abstract class n<CHILD extends n<CHILD, T>, T> extends TransitionOptions<CHILD, T> {
}
