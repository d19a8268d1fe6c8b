// Stand-in for Glide's Transformation under its shrunk-build name.
package com.bumptech.glide.load;

public interface l<T> extends Transformation<T> {
}
