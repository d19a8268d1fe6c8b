/*
 * A RecyclerView that can be filled in three ways: products through ProductHorizontalAdapter
 * (setItems or setItemsWithConfig), ActionData banners through HorizontalItemAdapter
 * (initAdapter), or option values through OptionValuesAdapter (setGridItems). Each path calls
 * configureLayoutManager, which picks a non-scrolling GridOptionRecyclerView when useGrid is set
 * and a horizontal CustomLinearLayoutManager otherwise. Taps and cart changes from the first two
 * modes go to one OnHorizontalItemListener, which may be null. Only setGridItems changes useGrid
 * and spanCount, so their values carry over to later calls.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import app.core.model.AddOnProvider;
import app.core.model.ActionData;
import app.core.model.OptionValue;
import app.core.model.Product2;
import app.core.res.GridAttributes;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.gridview.GridOptionRecyclerView;

import java.util.List;

import org.json.JSONObject;

public class HorizontalRecyclerView extends RecyclerView {

    private HorizontalItemAdapter itemAdapter;
    private ProductHorizontalAdapter adapter;
    private CustomLinearLayoutManager linearLayoutManager;
    public OptionValuesAdapter gridAdapter;
    private OnHorizontalItemListener itemClickListener;
    /**
     * Span count for grid mode; setGridItems overwrites it with its width argument.
     */
    private int spanCount = 4;
    private boolean useGrid = false;
    private Context context;
    /**
     * Created once and kept, so repeated initAdapter calls do not stack touch listeners.
     */
    private BannerTouchListener bannerTouchListener;
    /**
     * Kept so the decoration is added only once; each addItemDecoration call would otherwise add
     * another offset on every grid configuration.
     */
    private SpacingDecoration spacingDecoration;

    /**
     * Only this constructor enables clipping to padding and disables nested scrolling.
     */
    public HorizontalRecyclerView(Context context) {
        super(context);
        this.context = context;
        this.setClipToPadding(true);
        this.setNestedScrollingEnabled(false);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Uses the same color lookup as ProductGridView: indexes 0 to 3 of GridViewAttributes, with
     * each missing color replaced by an app color resource, then passed to the product adapter. It
     * must run after the adapter exists, as it does in setItemsWithConfig.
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

        setPadding( 0, 2, 0, 0);

        adapter.setTextColors(pcolor, scolor, sbcolor, ripcolor);

        a.recycle();
    }

    public interface OnHorizontalItemListener {
        void onItemCheck(Product2 product, boolean check);
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    public void setOnItemClickedListener(OnHorizontalItemListener onItemClickedListener){
        this.itemClickListener = onItemClickedListener;
    }

    /**
     * Passes a null config and null attrs.
     */
    public void setItems(List<Product2> items, int width){
        setItemsWithConfig(items, width, null, null);
    }

    /**
     * Every call replaces the previous layout manager and adapter with new ones.
     */
    public void setItemsWithConfig(List<Product2> items, int width, JSONObject config, AttributeSet attrs) {
        this.setHasFixedSize(true);
        configureLayoutManager();
        adapter = new ProductHorizontalAdapter(context, items, width, config);
        // Callbacks are forwarded only when a listener is set; onProductRemoved is reported as
        // onItemLongClick.
        adapter.setActionListener(new ProductHorizontalAdapter.ProductActionListener() {
            @Override
            public void onProductClicked(int position) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }

            @Override
            public void onProductRemoved(int position) {
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick(position);
                }
            }

            @Override
            public void onCartUpdated(Product2 product, boolean shouldCheck) {
                if (itemClickListener != null) {
                    itemClickListener.onItemCheck(product, shouldCheck);
                }
            }
        });
        this.setAdapter(adapter);
        setAttributes(attrs);
    }

   /**
    * Adds 5dp of right padding, and the touch listener reports item taps by position as
    * onItemClick. The context argument is used only for that listener, while the adapter gets the
    * view's own context.
    */
   public void initAdapter(Context context,AddOnProvider config, List<ActionData> items){
       this.setHasFixedSize(true);
       int padding = AppUtils.dpToPx(5.0);
       this.setPadding( 0, 0, padding, 0);
       if (bannerTouchListener == null) {
           bannerTouchListener = new BannerTouchListener(context, (view, position) -> {
               if (itemClickListener != null) {
                   itemClickListener.onItemClick(position);
               }
           });
           this.addOnItemTouchListener(bannerTouchListener);
       }

       configureLayoutManager();

       itemAdapter = new HorizontalItemAdapter(this.context,config ,items);
       this.setAdapter(itemAdapter);
   }

    /**
     * Width becomes the grid span count and height is passed to the adapter. With isGrid false,
     * the items lay out in a horizontal row.
     */
    public void setGridItems(List<OptionValue> items, boolean isGrid, int width, int height) {
        this.setHasFixedSize(true);
        this.spanCount = width;
        this.useGrid = isGrid;

        configureLayoutManager();

        gridAdapter = new OptionValuesAdapter(context, items, useGrid, height);
        this.setAdapter(gridAdapter);
    }

    /**
     * Does nothing until setGridItems has created gridAdapter; after that it updates the selection
     * and redraws.
     */
    public void updateItems(List<OptionValue> items, int width, int height) {
        if (gridAdapter != null){
            gridAdapter.updateSelection(items, width, height);
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Grid mode gives every item a 10dp offset through SpacingDecoration. Auto-measure lets the
     * layout manager size the view from its children.
     */
    private void configureLayoutManager() {
        if (useGrid) {
            GridOptionRecyclerView layoutManager = new GridOptionRecyclerView(spanCount, context);
            if (spacingDecoration == null) {
                spacingDecoration = new SpacingDecoration(AppUtils.dpToPx(10.0));
                this.addItemDecoration(spacingDecoration);
            }
            layoutManager.setAutoMeasureEnabled(true);
            this.setLayoutManager(layoutManager);
        } else {

            linearLayoutManager = new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            linearLayoutManager.setAutoMeasureEnabled(true);
            this.setLayoutManager(linearLayoutManager);
        }
    }

    /**
     * Adds spacing above and to the left of every item, with no right or bottom offset, so the
     * first row and the first column are inset too.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.top = outRect.left = spacing;
        }
    }
}
