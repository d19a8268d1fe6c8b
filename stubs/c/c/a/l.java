// Stand-in for Glide's RequestBuilder under its shrunk-build name: hands on to a Glide 4.8.0
// RequestBuilder; the options gathered here are applied when the request is put into its view.
package c.c.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.ViewTarget;

import c.c.a.t.a_2;
import c.c.a.t.e_2;

public class l<T> extends a_2<l<T>> {

    private RequestBuilder<T> request;

    public l(c.c.a.e_2 glide, m requestManager, Class<T> transcodeClass, Context context) {
        request = requestManager.glide.as(transcodeClass);
    }

    /** transition */
    public l<T> a(n<?, ? super T> transitionOptions) {
        request = request.transition(transitionOptions);
        return this;
    }

    /** listener */
    public l<T> a(e_2<T> requestListener) {
        request = request.listener(requestListener);
        return this;
    }

    /** addListener */
    public l<T> b(e_2<T> requestListener) {
        request = request.addListener(requestListener);
        return this;
    }

    /** load */
    public l<T> a(Object model) {
        request = request.load(model);
        return this;
    }

    /** load */
    public l<T> a(String string) {
        request = request.load(string);
        return this;
    }

    /** load */
    public l<T> a(Integer resourceId) {
        request = request.load(resourceId);
        return this;
    }

    /** load */
    public l<T> b(Drawable drawable) {
        request = request.load(drawable);
        return this;
    }

    /** into */
    public ViewTarget<ImageView, T> a(ImageView view) {
        return request.apply(glideOptions()).into(view);
    }

    @Override
    public l<T> clone() {
        l<T> copy = super.clone();
        copy.request = request.clone();
        return copy;
    }
}
