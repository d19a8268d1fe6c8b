package app.shop.widget.tree;

import android.content.Context;

/**
 * Row of a category tree leaf: like IconAdapter's rows, without the expand mark.
 */
public class LeafViewHolder extends IconAdapter {

    public LeafViewHolder(Context context) {
        super(context);
    }

    @Override
    protected boolean showsExpandMark() {
        return false;
    }
}
