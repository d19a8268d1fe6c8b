/*
 * Final subclass of f_2 whose overrides make every chainable call return GlideRequestOptions, so a
 * chain keeps this type. Each override calls the same-named superclass method and casts the
 * result, which works only while super returns an instance of this class. G alone returns this
 * instead of super's result. The overloads of a differ by parameter type and count, so the
 * argument types decide which superclass method is reached.
 */
package com.qualaro.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.c.a.t.a_2;
import c.c.a.t.f_2;

import com.bumptech.glide.load.g_2;
import com.bumptech.glide.load.h_2;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.n.j;
import com.bumptech.glide.load.p.c.k;

@SuppressWarnings("CheckResult")
public final class GlideRequestOptions extends f_2 implements Cloneable {

    /**
     * Continues on this object whatever super.G() returns, so the caller keeps chaining on the
     * instance it called.
     */
    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions G() {
        super.G();
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideRequestOptions H() {
        return (GlideRequestOptions) super.H();
    }

    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions I() {
        return (GlideRequestOptions) super.I();
    }

    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions J() {
        return (GlideRequestOptions) super.J();
    }

    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions e() {
        return (GlideRequestOptions) super.e();
    }

    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions f() {
        return (GlideRequestOptions) super.f();
    }

    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions b(boolean retain) {
        return (GlideRequestOptions) super.b(retain);
    }

    /**
     * The cast needs super.clone() to keep the runtime class; a copy made as a plain f_2 would
     * throw ClassCastException here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    /**
     * Only a float argument reaches this overload; an int literal such as 2 picks a(int) instead,
     * even though it could widen to float.
     */
    @Override
	@SuppressWarnings("unchecked")
    public GlideRequestOptions a(float sizeMultiplier) {
        return (GlideRequestOptions) super.a(sizeMultiplier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestOptions a(j diskCacheStrategy) {
        return (GlideRequestOptions) super.a(diskCacheStrategy);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestOptions a(c.c.a.j priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestOptions a(Drawable placeholder) {
        return (GlideRequestOptions) super.a(placeholder);
    }

    /**
     * One int selects this overload and two ints select a(int, int) below; a boolean goes to
     * a(boolean), not to b(boolean), which is a different superclass method.
     */
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestOptions a(int resourceId) {
        return (GlideRequestOptions) super.a(resourceId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestOptions a(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.a(skipMemoryCache);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestOptions a(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideRequestOptions a(g_2 signature) {
        return (GlideRequestOptions) super.a(signature);
    }

    /**
     * Y ties the value type to the option's type parameter at compile time, so an h_2<Integer>
     * accepts only an Integer value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <Y> GlideRequestOptions a(h_2<Y> option, Y value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideRequestOptions a(Class<?> clazz) {
        return (GlideRequestOptions) super.a(clazz);
    }

    @Override
    public GlideRequestOptions a(k strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    /**
     * Accepts only an l parameterized by Bitmap; other type arguments will not compile against
     * this overload.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GlideRequestOptions a(l<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideRequestOptions a(a_2<?> option) {
        return (GlideRequestOptions) super.a(option);
    }

    @Override
    public GlideRequestOptions a() {
        return (GlideRequestOptions) super.a();
    }

}
