// Stand-in for Glide's RequestListener under its shrunk-build name.
package c.c.a.t;

import com.bumptech.glide.request.RequestListener;

public interface e_2<R> extends RequestListener<R> {
}
