// Stand-in for Glide's Lifecycle under its shrunk-build name (a request manager's constructor type).
package c.c.a.q;

import com.bumptech.glide.manager.Lifecycle;

public interface h_2 extends Lifecycle {
}
