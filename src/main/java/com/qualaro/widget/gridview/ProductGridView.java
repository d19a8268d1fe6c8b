/*
 * Shows products either as a multi-column grid or, for the "List" layout, as a single column,
 * backed by a ProductGridAdapter created in the two-argument constructor. Adapter actions are
 * forwarded to an OnGridItemListener, and text colors come from XML attributes with resource
 * fallbacks. setData loads products and, unless skipMeasure is set, fixes the view's layout height
 * to the summed height of measured item views. A line is also drawn along the top edge of each
 * child before the children are painted.
 */
package com.qualaro.widget.gridview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;

import app.core.model.AddOnProvider;
import app.core.model.Product2;
import app.core.res.GridAttributes;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.qualaro.phulkari.R;

import java.util.List;

import org.json.JSONObject;

public class ProductGridView extends ObservableGridView {

    ProductGridAdapter adapter;
    /**
     * When true, setData skips the height measurement and leaves the layout params untouched.
     */
    public boolean skipMeasure = false;
    private OnGridItemListener itemListener;

    Context context;
    /**
     * Column count used for every layout other than "List", and the divisor when estimating the
     * number of grid rows.
     */
    public Integer numColumns = 2;

    public ProductGridView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only this constructor creates the adapter and reads attributes. setOnItemClickedListener
     * must be called before any adapter callback fires, because the forwarding methods call
     * itemListener without a null check.
     */
    public ProductGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        boolean shouldShowLoading = false;
        adapter = new ProductGridAdapter(this.context);
        // Each adapter event maps to a listener method with a different name, e.g. onWishClick
        // goes to onItemMoved and onQuantityChanged goes to onItemSelected. Add, remove and cart
        // changes also redraw the rows.
        adapter.setActionListener(new ProductGridAdapter.ProductActionListener() {
            @Override
            public void onProductClick(int position) {
                itemListener.onItemAdded(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onProductRemoved(int position) {
                itemListener.onItemRemoved(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onWishClick(int position) {
                itemListener.onItemMoved(position);
            }

            @Override
            public void onShareClick(int position) {
                itemListener.onItemUpdated(position);
            }

            @Override
            public void onQuantityChanged(int position) {
                itemListener.onItemSelected(position);
            }

            @Override
            public void onCartUpdated(Product2 product, boolean shouldCheck) {
                itemListener.onItemChecked(product, shouldCheck);
                adapter.notifyDataSetChanged();
            }
        });
        // The adapter must exist before setAttributes runs, because setAttributes hands it the
        // text colors.
        setAdapter(adapter);
        setAttributes(attrs);
    }

    public ProductGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads four color state lists by index from GridAttributes.GridViewAttributes (0 ripple, 1
     * primary, 2 secondary, 3 struck-out). Any missing color is replaced by an app color resource
     * before all four are passed to the adapter.
     */
    protected void setAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, GridAttributes.GridViewAttributes);
        if (a == null) {
            return;
        }
        ColorStateList pcolor = a.getColorStateList(1);
        ColorStateList scolor = a.getColorStateList(2);
        ColorStateList sbcolor = a.getColorStateList(3);
        ColorStateList ripcolor = a.getColorStateList(0);

        if (sbcolor == null) {
            sbcolor = getResources().getColorStateList(R.color.strikedout_text);
        }
        if (pcolor == null) {
            pcolor = getResources().getColorStateList(R.color.primary_text_color);
        }
        if (ripcolor == null) {
            ripcolor = getResources().getColorStateList(R.color.white);
        }

        if (scolor == null) {
            scolor = getResources().getColorStateList(R.color.secondary_text_color);
        }

        // Also applies a fixed 2-pixel top padding.
        setPadding( 0, 2, 0, 0);

        adapter.setTextColors(pcolor, scolor, sbcolor, ripcolor);

        // The TypedArray is recycled last, after all the colors have been read from it.
        a.recycle();

    }

    public interface OnGridItemListener {
        void onItemAdded(int position);

        void onItemSelected(int position);

        void onItemRemoved(int position);

        void onItemMoved(int position);

        void onItemUpdated(int position);

        void onItemChecked(Product2 product, boolean shouldCheck);
    }

    /**
     * Convenience overload that unwraps the provider's add-on JSON.
     */
    public void setConfig(AddOnProvider config){
        setConfig(config.getAddOnConfig());
    }

    public void setOnItemClickedListener(OnGridItemListener onItemClickedListener) {
        itemListener = onItemClickedListener;
    }


    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A missing or unparsable "gridlines_color" is caught and logged, and the adapter still
     * receives the full config afterwards.
     */
    public void setConfig(JSONObject config) {
        try {
            if (config.has("gridlines_color")) {
                setBackgroundColor(Color.parseColor(config.getString("gridlines_color")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.applySettings(config);
    }


    /**
     * Layout must be non-null, since it is compared with equals. The adapter data is swapped and
     * refreshed before measuring, so the measurement sees the new item count.
     */
    public void setData(List<Product2> products, String layout) {
        if (layout.equals("List")) {
            setNumColumns(1);
            setVerticalSpacing(0);
            setBackgroundColor(getResources().getColor(R.color.gray_light));
        } else {
            setBackgroundColor(getResources().getColor(R.color.white));
            setNumColumns(numColumns);
        }
        adapter.setData(products,layout);
        adapter.notifyDataSetChanged();

        if (skipMeasure){
            return;
        }

        if (layout.equals("List")) {
            measureListHeight();
        } else {
            measureGridHeight();
        }
    }

    /**
     * Adds up the heights of all adapter items, each inflated fresh and measured with unspecified
     * constraints (spec 0), plus one vertical spacing per item, which is 0 after setData's List
     * branch. The total is then raised to at least the screen height. Items that throw while
     * building or measuring are logged and add nothing. Returns false only when no adapter is set.
     */
    private boolean measureListHeight() {

        ListAdapter mAdapter = getAdapter();

        if (mAdapter == null) {
            // when adapter is null
            return false;
        }

        int cHeight;

        int noOfRows = mAdapter.getCount();
        cHeight = 0;
        for (int i = 0; i < noOfRows; i++) {

            try {
                View temp = mAdapter.getView(i, null, ProductGridView.this);
                temp.measure(0, 0);
                cHeight += temp.getMeasuredHeight();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int itemSpacing = getVerticalSpacing();
        int aHeight = noOfRows * itemSpacing;
        cHeight = cHeight + aHeight;
        int phoneHeight = (int) getPhoneheight();

        if (cHeight < phoneHeight) {
            cHeight = phoneHeight;
        }

        // Assumes the view already has layout params, since their height is written directly.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = cHeight;
        setLayoutParams(layoutParams);
        requestLayout();

        return true;

    }

    /**
     * Gets a row count by ceiling division of the item count by numColumns, with one row whenever
     * the count is at most numColumns. For 2 columns, 5 items give 5/2 = 2 plus 1 for the
     * remainder, so 3 rows; 4 items give 2 rows; 2 items or an empty adapter give 1 row. It then
     * adds the measured heights of the first noOfRows adapter items, one per row.
     */
    private boolean measureGridHeight() {

        ListAdapter mAdapter = getAdapter();

        if (mAdapter == null) {
            // when adapter is null
            return false;
        }

        int cHeight;

        int noOfRows = mAdapter.getCount();
        noOfRows = noOfRows / numColumns;
        if (mAdapter.getCount() > numColumns) {
            if ((mAdapter.getCount()) % numColumns != 0) {
                noOfRows = noOfRows + 1;
            }
        } else {
            noOfRows = 1;
        }
        cHeight = 0;
        for (int i = 0; i < noOfRows; i++) {

            try {
                View temp = mAdapter.getView(i, null, ProductGridView.this);
                temp.measure(0, 0);
                cHeight += temp.getMeasuredHeight();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int itemSpacing = getVerticalSpacing();
        // Adds spacing for each row plus one more, e.g. 3 rows with 8px spacing add 3*8 + 8 =
        // 32px.
        int aHeight = noOfRows * itemSpacing + itemSpacing;
        cHeight = cHeight + aHeight;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = cHeight;
        setLayoutParams(layoutParams);
        requestLayout();

        return true;

    }

    /**
     * Returns the default display's height in pixels, read through WindowManager, which
     * measureListHeight uses as the minimum list height.
     */
    private float getPhoneheight() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float Phoneheight = size.y;
        return Phoneheight;
    }

    /**
     * The lines are drawn before super.dispatchDraw, so children paint over them wherever they
     * overlap. Each line runs from a child's left edge to its right edge at the child's top, 4px
     * wide, in a fixed opaque color.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int bottom = child.getBottom();
            int startX = child.getLeft();
            int endX = child.getRight();
            int yPosition = child.getTop();

            Paint myPaint = new Paint();
            myPaint.setColor(0xFFECECEC);
            myPaint.setStrokeWidth(Math.round(4.0));
            canvas.drawLine(startX, yPosition, endX, yPosition, myPaint);
        }

        super.dispatchDraw(canvas);
    }
}
