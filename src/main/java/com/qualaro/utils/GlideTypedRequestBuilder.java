/*
 * Generic subclass of l that returns GlideTypedRequestBuilder<TranscodeType> from each chainable
 * call, so options, listeners and the source model can be set in one chain without casts. Most
 * overrides cast the superclass result, which works only while super returns an instance of this
 * class. The four overrides taking transitionOptions, a listener through a, a model Object or a
 * String instead call super for its effect and return this. TranscodeType is fixed when
 * GlideRequestManager.a(Class) constructs the builder.
 */
package com.qualaro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.c.a.e_2;
import c.c.a.l;
import c.c.a.m;
import c.c.a.t.a_2;

import com.bumptech.glide.load.g_2;
import com.bumptech.glide.load.h_2;
import com.bumptech.glide.load.n.j;
import com.bumptech.glide.load.p.c.k;

public class GlideTypedRequestBuilder<TranscodeType> extends l<TranscodeType>
        implements Cloneable {

    /**
     * Package-private, so only code in com.qualaro.utils can create one;
     * GlideRequestManager.a(Class) does so with its inherited fields.
     */
    GlideTypedRequestBuilder(e_2 glide, m requestManager,
                             Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> H() {
        return (GlideTypedRequestBuilder<TranscodeType>) super.H();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> I() {
        return (GlideTypedRequestBuilder<TranscodeType>) super.I();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> J() {
        return (GlideTypedRequestBuilder<TranscodeType>) super.J();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> f() {
        return (GlideTypedRequestBuilder<TranscodeType>) super.f();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> b(boolean retain) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.b(retain);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> clone() {
        return (GlideTypedRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> b(c.c.a.t.e_2<TranscodeType> requestListener) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> b(Drawable placeholder) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.b(placeholder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(float sizeMultiplier) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(j diskCacheStrategy) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(diskCacheStrategy);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(c.c.a.j priority) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(Drawable placeholder) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(placeholder);
    }

    /**
     * An int literal such as a(5) resolves here rather than to a(Integer), because an exact
     * primitive match wins over boxing; only a boxed Integer reaches a(Integer) below.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(int resourceId) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(boolean skipMemoryCache) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(skipMemoryCache);
    }

    /**
     * Two int arguments choose this overload; a single one goes to a(int) above.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(int width, int height) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(g_2 signature) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(signature);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Y> GlideTypedRequestBuilder<TranscodeType> a(h_2<Y> option, Y value) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(Class<?> clazz) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(clazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(k strategy) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(strategy);
    }

    /**
     * Written fully qualified because the simple name l already refers to the imported superclass
     * c.c.a.l.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(a_2<?> option) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(option);
    }

    @Override
    public GlideTypedRequestBuilder<TranscodeType> a(c.c.a.n<?, ? super TranscodeType> transitionOptions) {
        // super's return value is not used; the chain continues on this builder whatever super
        // returns.
        super.a(transitionOptions);
        return this;
    }

    @Override
    public GlideTypedRequestBuilder<TranscodeType> a(
            c.c.a.t.e_2<TranscodeType> requestListener) {
        super.a(requestListener);
        return this;
    }

    /**
     * Any model type without a narrower overload lands here; a String goes to a(String) and an
     * Integer to a(Integer), since the more specific parameter type wins.
     */
    @Override
    public GlideTypedRequestBuilder<TranscodeType> a(Object model) {
        super.a(model);
        return this;
    }

    @Override
    public GlideTypedRequestBuilder<TranscodeType> a(String string) {
        super.a(string);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<TranscodeType> a(Integer resourceId) {
        return (GlideTypedRequestBuilder<TranscodeType>) super.a(resourceId);
    }

}
