// Stand-in for Glide's DownsampleStrategy under its shrunk-build name: holds the Glide 4.8.0 one.
package com.bumptech.glide.load.p.c;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class k {

    public final DownsampleStrategy strategy;

    public k(DownsampleStrategy strategy) {
        this.strategy = strategy;
    }
}
