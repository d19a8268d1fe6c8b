/*
 * Binds ActionData items into horizontal tiles, each with an optional title, an image loaded
 * through ImageRequestManager and an optional HTML overlay in a WebView. Every bind rereads the
 * add-on JSON from the AddOnProvider, so the title style, container padding, image size,
 * placeholder choice and overlay template follow the current config. Binding runs in two guarded
 * stages. A failure in the title and image stage ends the bind early, while a failure in the
 * overlay stage only hides the overlay.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.media.loader.ImagePriority;
import app.media.loader.ImageRequestManager;
import app.media.loader.request.ImageOptions;
import app.core.model.ActionData;
import app.core.model.AddOnProvider;
import app.core.model.AppConstants;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.AspectRatioImageView;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

import org.json.JSONException;

public class HorizontalItemAdapter  extends RecyclerView.Adapter<HorizontalItemAdapter.ItemViewHolder> {

    Context context;
    private List<ActionData> items;
    /**
     * Last overlay template read from the config. It is shared by every bind and overwritten each
     * time an item with an overlay string is bound.
     */
    private String overlayTemplate = "";
    /**
     * Looks up a tile's views once for each inflated template_dynamic_horizontallist layout.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        FontTextView titleView;
        AspectRatioImageView imageView;
        RelativeLayout container;
        WebView overlayView;
        Boolean placeholderShown = false;

        public ItemViewHolder(View view) {
            super(view);
            titleView = (FontTextView) view.findViewById(R.id.product_text);
            imageView = (AspectRatioImageView) view.findViewById(R.id.product_image);
            container = (RelativeLayout) view.findViewById(R.id.parent);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.container_layout);
            overlayView = (WebView) view.findViewById(R.id.webviewHorizontalList);
        }
    }

    private AddOnProvider config;
    public HorizontalItemAdapter(Context context, AddOnProvider config, List<ActionData> items) {
        this.items = items;
        this.context = context;
        this.config = config;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final ActionData item = items.get(position);

        try {

            // The title shows only when "showTitle" is present and true and the item has a name; a
            // missing key hides it.
            if (config.getAddOnConfig().has("showTitle")) {
                if (config.getAddOnConfig().getBoolean("showTitle")) {
                    if (item.getName() != null){
                        holder.titleView.setText(item.getName());
                        holder.titleView.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleView.setVisibility(View.GONE);
                    }

                    // "fontSize" is a string holding an integer in sp. When it is present,
                    // "fontType" must be present too, otherwise getString throws, the catch
                    // returns, and this item's image and overlay are never bound. Only "bold"
                    // changes the typeface.
                    if (config.getAddOnConfig().has("fontSize")) {
                        int fontSize = Integer.parseInt(config.getAddOnConfig().getString("fontSize"));
                        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                        if (config.getAddOnConfig().getString("fontType").equals("bold")){
                            holder.titleView.setTypeface(AppConstants.TYPEFACE_BOLD);
                        }
                    }

                    // Likewise, "textWidth" must come with "fontColor", and the color must be a
                    // string Color.parseColor accepts, such as "#RRGGBB". The title width is given
                    // in dp and converted to pixels.
                    if (config.getAddOnConfig().has("fontColor")) {
                        holder.titleView.setTextColor(Color.parseColor(config.getAddOnConfig().getString("fontColor")));
                        int textWidth = config.getAddOnConfig().getInt("textWidth");
                        ViewGroup.LayoutParams params = holder.titleView.getLayoutParams();
                        params.width = dpToPx(textWidth);
                    }

                }
            }else {
                holder.titleView.setVisibility(View.GONE);
            }

            // "padding" is an integer string in dp and is applied to the container's right edge
            // only.
            if (config.getAddOnConfig().has("padding")) {
                int padding = Integer.parseInt(config.getAddOnConfig().getString("padding"));
                holder.container.setPadding(0, 0, AppUtils.dpToPx(padding), 0);
            }

            // Image width defaults to 100dp and aspect ratio to 1.5 unless the config overrides
            // them; e.g. at density 2.0 the default width is 200px. An image is requested only
            // while placeholderShown is false.
            if(item.getImageUrl() != null && !holder.placeholderShown) {
                int imageWidth = 100;
                if (config.getAddOnConfig().has("imageWidth"))
                    imageWidth = config.getAddOnConfig().getInt("imageWidth");
                float aspectRatio = 1.5f;
                if (config.getAddOnConfig().has("aspectRatio"))
                    aspectRatio = (float) config.getAddOnConfig().getDouble("aspectRatio");

                holder.imageView.getLayoutParams().width = dpToPx(imageWidth);
                holder.imageView.requestLayout();
                holder.imageView.setAspectRatioEnabled(true);
                holder.imageView.setAspectRatio(aspectRatio);

                // A random palette color is used as placeholder only when "hide_color_placeholder"
                // exists and is false; a true value or a missing key gives a transparent
                // placeholder. All three requests use DiskCacheStrategy.ALL, high priority and a
                // cross-fade.
                if (config.getAddOnConfig().has("hide_color_placeholder")) {
                    if (!config.getAddOnConfig().getBoolean("hide_color_placeholder")) {
                        ImageOptions options = new ImageOptions()
                                .placeholder(AppUtils.randomPaletteColor())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(ImagePriority.HIGH);

                        ImageRequestManager
                                .with(context)
                                .load(item.getImageUrl())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(options)
                                .into(holder.imageView);
                    } else {
                        ImageOptions options = new ImageOptions()
                                .placeholder(R.color.transparent)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(ImagePriority.HIGH);

                        ImageRequestManager
                                .with(context)
                                .load(item.getImageUrl())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(options)
                                .into(holder.imageView);
                    }
                } else {
                    ImageOptions options = new ImageOptions()
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(ImagePriority.HIGH);

                    ImageRequestManager
                            .with(context)
                            .load(item.getImageUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(holder.imageView);
                }
            } else if (item.getImageUrl() == null) {
                // Clears any image left from the item this recycled holder showed before.
                holder.imageView.setImageDrawable(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {

            // The overlay shows only when the config has a non-empty "overlay_template" and the
            // item has an overlay string. The item's string is merged into the template by
            // AppUtils.replaceTemplateStrings and loaded as HTML with no base URL.
            if (config.getAddOnConfig().has("overlay_template") && items.get(position).getOverlayString() != null) {
                overlayTemplate = config.getAddOnConfig().getString("overlay_template");
                if (!overlayTemplate.isEmpty()) {
                    holder.overlayView.setVisibility(View.VISIBLE);
                    // A transparent background with a software layer lets whatever lies beneath
                    // the page show through.
                    holder.overlayView.setBackgroundColor(Color.TRANSPARENT);
                    holder.overlayView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

                    if (item.getOverlayString() != null) {
                        final String dataString = AppUtils.replaceTemplateStrings(items.get(position).getOverlayString() ,overlayTemplate);
                        holder.overlayView.loadDataWithBaseURL(null, dataString, "text/html", "utf-8", null);
                    }
                    // Text autosizing is available only from KitKat (API 19), hence the version
                    // check.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        holder.overlayView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                    }
                }else {
                    holder.overlayView.setVisibility(View.GONE);
                }
            } else {
                holder.overlayView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                holder.overlayView.setVisibility(View.GONE);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The count comes straight from the list passed to the constructor, which must be non-null.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches item views itself.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_dynamic_horizontallist, parent, false);

        return new ItemViewHolder(itemView);
    }

    /**
     * Converts dp to pixels with the system display density, adding 0.5 to round to the nearest
     * pixel; e.g. 25dp at density 1.5 gives 37.5 + 0.5 = 38px. It reads Resources.getSystem(), so
     * it needs no Context.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * (Resources.getSystem().getDisplayMetrics().density) + 0.5f);
    }
}
