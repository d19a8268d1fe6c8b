// Stand-in for the tree view's node (atv's TreeNode) under its shrunk-build name: a TreeNode of
// atv 1.2.9.
package c.f.a.a.c;

import com.unnamed.b.atv.model.TreeNode;

public class a_2 extends TreeNode {

    /** Click on a node: the node and its value. */
    public interface b_2 {
        void a(a_2 node, Object value);
    }

    public a_2(Object value) {
        super(value);
    }

    /** root */
    public static a_2 j() {
        a_2 root = new a_2(null);
        root.setSelectable(false);
        return root;
    }

    /** setViewHolder */
    public a_2 a(BaseNodeViewHolder viewHolder) {
        setViewHolder(viewHolder);
        return this;
    }

    /** addChild */
    public a_2 a(a_2 child) {
        addChild(child);
        return this;
    }

    /** setClickListener */
    public a_2 a(b_2 listener) {
        setClickListener((node, value) -> listener.a((a_2) node, value));
        return this;
    }

    /** isExpanded */
    public boolean h() {
        return isExpanded();
    }

    /** getLevel */
    public int c() {
        return getLevel();
    }

    /** getParent */
    public a_2 e() {
        return (a_2) getParent();
    }
}
