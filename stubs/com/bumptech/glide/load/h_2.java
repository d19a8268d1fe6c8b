// Stand-in for Glide's Option under its shrunk-build name: holds the Glide 4.8.0 Option.
package com.bumptech.glide.load;

public final class h_2<T> {

    public final Option<T> option;

    public h_2(Option<T> option) {
        this.option = option;
    }
}
