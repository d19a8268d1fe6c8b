// Stand-in for Glide's request-options base under its shrunk-build name (the 4.9+ BaseRequestOptions
// role): each option is handed on to a Glide 4.8.0 RequestOptions held inside.
package c.c.a.t;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.g_2;
import com.bumptech.glide.load.h_2;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.n.j;
import com.bumptech.glide.load.p.c.k;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings("unchecked")
public abstract class a_2<T extends a_2<T>> implements Cloneable {

    private RequestOptions options = new RequestOptions();

    /** The Glide options gathered so far. */
    public final RequestOptions glideOptions() {
        return options;
    }

    /**
     * Unlike Glide, where changing locked auto-clone options hands back a changed copy and leaves
     * the original as it was, this stub stores whatever the wrapped RequestOptions returns in this
     * same object and returns this, so this object always takes the change.
     */
    protected final T set(RequestOptions next) {
        options = next;
        return (T) this;
    }

    /** autoClone */
    public T a() {
        return set(options.autoClone());
    }

    /** fitCenter */
    public T b() {
        return set(options.fitCenter());
    }

    /** centerCrop */
    public T c() {
        return set(options.centerCrop());
    }

    /** centerInside */
    public T d() {
        return set(options.centerInside());
    }

    /** dontTransform */
    public T e() {
        return set(options.dontTransform());
    }

    /** dontAnimate */
    public T f() {
        return set(options.dontAnimate());
    }

    /** lock */
    public T G() {
        return set(options.lock());
    }

    /** optionalCenterCrop */
    public T H() {
        return set(options.optionalCenterCrop());
    }

    /** optionalFitCenter */
    public T I() {
        return set(options.optionalFitCenter());
    }

    /** circleCrop */
    public T J() {
        return set(options.circleCrop());
    }

    /** sizeMultiplier */
    public T a(float sizeMultiplier) {
        return set(options.sizeMultiplier(sizeMultiplier));
    }

    /** diskCacheStrategy */
    public T a(j strategy) {
        return set(options.diskCacheStrategy(strategy));
    }

    /** priority */
    public T a(c.c.a.j priority) {
        return set(options.priority(priority.glide));
    }

    /** placeholder */
    public T a(Drawable placeholder) {
        return set(options.placeholder(placeholder));
    }

    /** placeholder resource */
    public T a(int resourceId) {
        return set(options.placeholder(resourceId));
    }

    /** skipMemoryCache */
    public T a(boolean skip) {
        return set(options.skipMemoryCache(skip));
    }

    /** onlyRetrieveFromCache */
    public T b(boolean onlyFromCache) {
        return set(options.onlyRetrieveFromCache(onlyFromCache));
    }

    /** override */
    public T a(int width, int height) {
        return set(options.override(width, height));
    }

    /** signature */
    public T a(g_2 signature) {
        return set(options.signature(signature));
    }

    /** set */
    public <Y> T a(h_2<Y> option, Y value) {
        return set(options.set(option.option, value));
    }

    /** decode */
    public T a(Class<?> resourceClass) {
        return set(options.decode(resourceClass));
    }

    /** downsample */
    public T a(k strategy) {
        return set(options.downsample(strategy.strategy));
    }

    /** transform */
    public T a(l<Bitmap> transformation) {
        return set(options.transform(transformation));
    }

    /** apply */
    public T a(a_2<?> other) {
        return set(options.apply(other.options));
    }

    @Override
    public T clone() {
        try {
            a_2<T> copy = (a_2<T>) super.clone();
            copy.options = options.clone();
            return (T) copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
