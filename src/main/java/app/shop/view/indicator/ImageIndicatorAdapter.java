/*
 * Backs a row of page dots: count sets how many dots exist and selectedIndex sets which one is
 * drawn fully opaque. The setters only store values, so the caller must call a notify method
 * afterwards for the dots to redraw.
 */
package app.shop.view.indicator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualaro.phulkari.R;

/**
 * One dot per product image; the dot of the selected image is solid, the others faded. The
 * setters do not notify.
 */
public class ImageIndicatorAdapter extends RecyclerView.Adapter<ImageIndicatorAdapter.DotViewHolder> {

    private int count;
    private int selectedIndex;

    public ImageIndicatorAdapter(Context context) {
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public DotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image_indicator, parent, false);
        return new DotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DotViewHolder holder, int position) {
        // Alpha 1.0 marks the selected dot and 0.3 marks the rest. A selectedIndex outside 0 to
        // count-1 leaves every dot faded.
        holder.dot.setAlpha(position == selectedIndex ? 1.0F : 0.3F);
    }

    public class DotViewHolder extends RecyclerView.ViewHolder {
        View dot;

        public DotViewHolder(View view) {
            super(view);
            dot = view.findViewById(R.id.indicator_dot);
        }
    }
}
