// Stand-in for the tree view (atv's AndroidTreeView) under its shrunk-build name: an AndroidTreeView
// of atv 1.2.9.
package c.f.a.a.d;

import android.content.Context;
import android.view.View;

import com.unnamed.b.atv.view.AndroidTreeView;

public class a_2 extends AndroidTreeView {

    public a_2(Context context, c.f.a.a.c.a_2 root) {
        super(context, root);
    }

    /** setDefaultAnimation */
    public void a(boolean animate) {
        setDefaultAnimation(animate);
    }

    /** setDefaultContainerStyle */
    public void b(int styleRes) {
        setDefaultContainerStyle(styleRes);
    }

    /** getView */
    public View b() {
        return getView();
    }

    /** collapseNode */
    public void a(c.f.a.a.c.a_2 node) {
        collapseNode(node);
    }

    /** collapseNode */
    public void b(c.f.a.a.c.a_2 node) {
        collapseNode(node);
    }

    /** collapseAll */
    public void a() {
        collapseAll();
    }
}
