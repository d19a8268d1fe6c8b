/*
 * A RecyclerView grid of category cells built entirely in code. setData stores the items and the
 * placeholder, reads the column count and ratio from the config, and installs a new
 * GridLayoutManager and a new Cells adapter. Cells builds each cell as a vertical LinearLayout
 * with the image above the name and reports taps as an item index. The click handler reads the
 * listener field when the tap happens, so the listener can be set before or after setData.
 */
package app.shop.widget.addon.categorygrid;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.model.ActionData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.phulkari.R;
import com.qualaro.widget.other.AspectRatioImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Grid of category cells, each an image with its name below. The config gives the column count
 * ("columns", 3 when absent) and the image aspectRatio (1 when absent).
 */
public class CategoryGridView extends RecyclerView {

    /**
     * Receives the adapter position of the tapped cell, which indexes the list passed to setData.
     */
    public interface OnCategoryClickListener {
        void onCategoryClicked(int index);
    }

    private List<ActionData> items = new ArrayList<>();
    /**
     * Kept across setData calls; a config without aspectRatio reuses the previous value.
     */
    private float aspectRatio = 1f;
    private int placeholderColor;
    private OnCategoryClickListener listener;

    public CategoryGridView(Context context) {
        super(context);
        setNestedScrollingEnabled(false);
    }

    /**
     * placeholderColor is a colour resource id, shown while an image loads.
     */
    public void setData(List<ActionData> items, JSONObject config, int placeholderColor) {
        this.items = items != null ? items : new ArrayList<ActionData>();
        this.placeholderColor = placeholderColor;
        // Columns fall back to 3 on every call, unlike aspectRatio, so a later config without
        // "columns" returns to three columns.
        int columns = 3;
        if (config != null) {
            // Math.max keeps at least one column, since GridLayoutManager rejects a span count
            // below 1; "columns": 0 or -2 gives a single column.
            columns = Math.max(1, config.optInt("columns", columns));
            aspectRatio = (float) config.optDouble("aspectRatio", aspectRatio);
        }
        // A new layout manager is made on each call because the span count may have changed.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        layoutManager.setAutoMeasureEnabled(true);
        setLayoutManager(layoutManager);
        setAdapter(new Cells());
    }

    public void setOnItemClickedListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    private static class CellHolder extends RecyclerView.ViewHolder {
        final AspectRatioImageView image;
        final TextView name;

        CellHolder(LinearLayout cell, AspectRatioImageView image, TextView name) {
            super(cell);
            this.image = image;
            this.name = name;
        }
    }

    private class Cells extends RecyclerView.Adapter<CellHolder> {

        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            int padding = getResources().getDimensionPixelSize(R.dimen.widget_cell_padding);
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // Padding goes on all four sides of each cell, so neighbouring images sit two paddings
            // apart.
            cell.setPadding(padding, padding, padding, padding);
            cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            AspectRatioImageView image = new AspectRatioImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setAspectRatioEnabled(true);
            // The image spans the cell width, and wrap_content leaves its height to the aspect
            // ratio set at bind time.
            cell.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            // A name longer than two lines is cut after the second line.
            name.setMaxLines(2);
            cell.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new CellHolder(cell, image, name);
        }

        @Override
        public void onBindViewHolder(final CellHolder holder, int position) {
            ActionData item = items.get(position);
            holder.image.setAspectRatio(aspectRatio);
            Glide.with(holder.image.getContext())
                    .load(item.getImageUrl())
                    .apply(new RequestOptions().placeholder(placeholderColor))
                    .into(holder.image);
            holder.name.setText(item.getName());
            // The position is read when the tap happens rather than captured at bind, so the index
            // stays correct after items shift. NO_POSITION, returned while the holder is being
            // removed or updates are pending, is ignored.
            holder.itemView.setOnClickListener(v -> {
                int index = holder.getAdapterPosition();
                if (listener != null && index != NO_POSITION) {
                    listener.onCategoryClicked(index);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
