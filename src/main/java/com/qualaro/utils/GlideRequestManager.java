/*
 * Subclass of m that narrows its builder factories and its options setter to this package's types.
 * Most overrides cast the superclass result to GlideTypedRequestBuilder, so they work only while
 * those superclass methods return instances of that class. a(Class) builds such a builder
 * directly, and a(f_2) wraps any other options in a GlideRequestOptions before passing them on.
 */
package com.qualaro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.c.a.e_2;
import c.c.a.m;
import c.c.a.q.h_2;
import c.c.a.t.f_2;

public class GlideRequestManager extends m {

    public GlideRequestManager(e_2 glide, h_2 treeNode,
                               c.c.a.q.m connectivityMonitor, Context context) {
        super(glide, treeNode, connectivityMonitor, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<Drawable> b() {
        return (GlideTypedRequestBuilder<Drawable>) super.b();
    }

    @Override
    public <ResourceType> GlideTypedRequestBuilder<ResourceType> a(
            Class<ResourceType> resourceClass) {
        // Passes the inherited fields b and c_4 into the constructor slots named glide and
        // context, with this manager as the requestManager argument.
        return new GlideTypedRequestBuilder<>(b, this, resourceClass, c_4);
    }


    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<Bitmap> a() {
        return (GlideTypedRequestBuilder<Bitmap>) super.a();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<Drawable> a(Drawable drawable) {
        return (GlideTypedRequestBuilder<Drawable>) super.a(drawable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<Drawable> a(String string) {
        return (GlideTypedRequestBuilder<Drawable>) super.a(string);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideTypedRequestBuilder<Drawable> a(Integer resourceId) {
        return (GlideTypedRequestBuilder<Drawable>) super.a(resourceId);
    }

    @Override
    protected void a(f_2 requestOptions) {
        if (requestOptions instanceof GlideRequestOptions) {
            super.a(requestOptions);
        } else {
            // super.a therefore receives a GlideRequestOptions on both branches, since each
            // GlideRequestOptions.a override casts its result to that class.
            super.a(new GlideRequestOptions().a(requestOptions));
        }
    }

}
