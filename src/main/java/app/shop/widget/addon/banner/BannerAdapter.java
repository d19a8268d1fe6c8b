/*
 * A RecyclerView that lays banners out in a non-scrolling vertical column and holds its own
 * adapter. setData swaps in the items, the placeholder and the ratio, then installs a fresh inner
 * adapter. That adapter builds one image view per row and loads each banner's image URL through
 * Glide.
 */
package app.shop.widget.addon.banner;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.core.model.ActionData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.widget.other.AspectRatioImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A list of full-width banner images, one per item, each as tall as its width times the config's
 * aspectRatio (0.5 when absent). Taps are picked up by a BannerTouchListener added by the caller.
 */
public class BannerAdapter extends RecyclerView {

    private List<ActionData> items = new ArrayList<>();
    private float aspectRatio = 0.5f;
    private int placeholderColor;

    public BannerAdapter(Context context) {
        super(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Auto-measure lets the list size itself to all its rows inside a wrapping parent. With
        // nested scrolling off, the enclosing view does the scrolling.
        layoutManager.setAutoMeasureEnabled(true);
        setLayoutManager(layoutManager);
        setNestedScrollingEnabled(false);
    }

    /**
     * placeholderColor is a colour resource id, shown while an image loads.
     */
    public void setData(List<ActionData> items, JSONObject config, int placeholderColor) {
        // A null list becomes empty, so getItemCount returns 0 instead of failing.
        this.items = items != null ? items : new ArrayList<ActionData>();
        this.placeholderColor = placeholderColor;
        if (config != null) {
            // The current value is the fallback, so a later setData whose config lacks the key
            // keeps the earlier ratio rather than going back to 0.5.
            aspectRatio = (float) config.optDouble("aspectRatio", aspectRatio);
        }
        // A new adapter on each call makes every row bind again with the new items and ratio,
        // without a notify call.
        setAdapter(new BannerItems());
    }

    private class BannerItems extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AspectRatioImageView image = new AspectRatioImageView(parent.getContext());
            image.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setAspectRatioEnabled(true);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AspectRatioImageView image = (AspectRatioImageView) holder.itemView;
            // Setting the ratio at bind time picks up the value from the latest setData.
            image.setAspectRatio(aspectRatio);
            // Glide ties the request to the view, so a recycled row's earlier load is replaced by
            // this one and cannot land on the wrong banner.
            Glide.with(image.getContext())
                    .load(items.get(position).getImageUrl())
                    .apply(new RequestOptions().placeholder(placeholderColor))
                    .into(image);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
