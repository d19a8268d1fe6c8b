// Stand-in for Glide's DrawableTransitionOptions under its shrunk-build name: c() is a cross-fade.
package com.bumptech.glide.load.p.e;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import c.c.a.n;

public final class c_2 extends n<c_2, Drawable> {

    /** withCrossFade */
    public static c_2 c() {
        return new c_2().transition(new DrawableCrossFadeFactory.Builder().build());
    }
}
