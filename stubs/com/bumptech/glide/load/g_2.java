// Stand-in for Glide's Key (a request signature) under its shrunk-build name.
package com.bumptech.glide.load;

public interface g_2 extends Key {
}
