// Stand-in for Glide's RequestManagerTreeNode under its shrunk-build name (a request manager's
// constructor type).
package c.c.a.q;

import com.bumptech.glide.manager.RequestManagerTreeNode;

public interface m extends RequestManagerTreeNode {
}
