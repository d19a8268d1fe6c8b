// Stand-in for Glide's RequestManager under its shrunk-build name: hands on to a Glide 4.8.0
// RequestManager.
package c.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import c.c.a.q.h_2;
import c.c.a.t.f_2;

public class m {

    protected final e_2 b;
    protected final Context c_4;
    final RequestManager glide;

    public m(e_2 glide, h_2 lifecycle, c.c.a.q.m treeNode, Context context) {
        this(glide, Glide.with(context), context);
    }

    m(e_2 glide, RequestManager requestManager, Context context) {
        this.b = glide;
        this.c_4 = context;
        this.glide = requestManager;
    }

    /** as */
    public <R> l<R> a(Class<R> resourceClass) {
        return new l<>(b, this, resourceClass, c_4);
    }

    /** asDrawable */
    public l<Drawable> b() {
        return a(Drawable.class);
    }

    /** asBitmap */
    public l<Bitmap> a() {
        return a(Bitmap.class).a((Class<?>) Bitmap.class);
    }

    /** load */
    public l<Drawable> a(Drawable drawable) {
        return b().b(drawable);
    }

    /** load */
    public l<Drawable> a(String string) {
        return b().a(string);
    }

    /** load */
    public l<Drawable> a(Integer resourceId) {
        return b().a(resourceId);
    }

    /** setRequestOptions: the options every request of this manager starts from */
    protected void a(f_2 requestOptions) {
        glide.setDefaultRequestOptions(requestOptions.glideOptions());
    }
}
